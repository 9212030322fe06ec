package com.syvofen.tools.graphics.instex.store.v1;

import java.io.Serializable;

/**
 * Recipe maps every public field to a JSON key of the same name through reflection, so renaming a
 * field changes the recipe format. A null field is left out of the JSON, and a key that is absent
 * leaves the field null. Only Integer, Boolean and String fields are read back.
 */
public class Layer implements Serializable {
	public String type; // layer (image) type (ex: 'text')
	public Integer randomizer; // randomizer roll used when generating the image(s)
	public Integer count; // rows and/or columns for random type images
	public Integer width; // width of source image
	public Integer height; // height of source image
	public Integer size; // size of the image when drawn
	public Integer min; // minimum filter value used in the image
	public Integer max; // maximum filter value used in the image
	public Integer thickness; // stroke size
	public Integer dash; // stroke dash amount
	public Integer blur; // amount of blur applied
	public Integer rotate; // amount of rotation applied
	public Integer vradius; // oval vertical radius
	public Integer hradius; // oval horizontal radius
	public Integer iterations; // iterations of algorithm
	public Integer radius; // radius of blur
	public Integer amount; // amount of blur
	public Integer brightness; // amount of brightness
	public Integer shift; // amount of shift
	public Integer angle; // angle of arc (bulge)
	public Integer distance; // how far away from center
	public Integer zoom; // "glass magnification" effect
	public Integer threshold; // smoothing
	public Integer refraction; // refraction of "glass"
	public Integer spokes; // number of spokes
	public Boolean fgfixed; // use exact shade for drawing
	public Integer fgred; // exact shade red portion
	public Integer fggreen; // exact shade green portion
	public Integer fgblue; // exact shade blue portion
	public Integer bgred; // background color red portion
	public Integer bggreen; // background color green portion
	public Integer bgblue; // background color blue portion
	public Boolean fill; // solid or not
	public Boolean saw; // 'saw' the rectangle in half
	public String text; // text to write
	public String font; // font used for this text image
	public Boolean bold; // font style bold
	public Boolean italic; // font style italic
	public String filter; // filter used
	public Integer flair; // horizontal or vertical stripe versions of random images
	public Boolean sizevariant; // size variant of random images
	public String orientation; // orientation of polygons
	public Boolean rotcenter; // use the center of the filter to balance rotation
	public Integer radiusvariant; // radius variant of random images
	public Integer offsetx; // x offset of random images
	public Integer offsety; // y offset of random images
	/**
	 * Written to and read from recipe JSON like every other public field.
	 */
	public String displayName;
}
