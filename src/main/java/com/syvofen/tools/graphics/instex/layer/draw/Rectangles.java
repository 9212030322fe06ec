/*
 * Builds one rectangle for each repeated drawable item. doGetShape takes the item the base class
 * prepares, treats its location as the rectangle's center, and replaces the item's shape with a
 * rotated outline. Size, rotation and pivot come from the shared controls.
 * doGetControlRequirements lists those controls, and doTweakControls sets their starting size. The
 * stream constructor and doSaveToStream handle the same fields in the same order, and
 * doGetCurrentFileVersion reports the read case that matches what is written.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Rectangles extends DrawSimpleRepeatingShapes {
  /**
   * Version of the layout doSaveToStream writes. It must name the case in the stream constructor
   * that reads those fields in that order.
   */
  private static final int CURRENT_FILE_VERSION = 2;

  public Rectangles() {
    super();
  }

  @Override
  protected BasicDrawableItem doGetShape() {
    // Width and height are integers. Halving them as doubles below keeps odd sizes centered, so a
    // width of 41 gives an offset of 20.5 rather than 20.
    int shapeWidth = getControls().doGetWidth();
    int shapeHeight = getControls().doGetHeight();

    BasicDrawableItem item = doGetBasicDrawableItem();

    // The incoming location is the center, so the corner is the center minus half the size. Center
    // (100, 50) with a 40 by 20 size gives a top-left of (80, 40).
    Point2D topLeft = new Point2D.Double(item.getLocation().getX()-(shapeWidth/2.d), item.getLocation().getY()-(shapeHeight/2.d));
    Point2D center = new Point2D.Double(item.getLocation().getX(), item.getLocation().getY());

    // The item is changed in place, so from here on its location holds the corner, not the center.
    item.setLocation(topLeft);

    Shape shape = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), shapeWidth, shapeHeight);

    // When rotation orientation is true, the rectangle spins about its center. When false, it
    // spins about its top-left corner and swings around that point.
    Point2D rotPivot = getControls().doGetRotationOrientation() ? center : topLeft;
    AffineTransform transform = new AffineTransform();
    transform.rotate(getControls().doGetRotationInRadians(), rotPivot.getX(), rotPivot.getY());
    // The result is a general Shape, no longer a Rectangle2D.
    shape = transform.createTransformedShape(shape);

    item.setShape(shape);

    return item;
  }

  @Override
  public Layer newLayer() {
    return new Rectangles();
  }

  @Override
  public String doGetToolName() {
    return "New Rectangles";
  }

  @Override
  protected List<ControlDetails> doGetControlRequirements() {
    ArrayList<ControlDetails> controls = new ArrayList<>();
    controls.add(new ControlDetails(Controls.RANDOMIZER));
    controls.add(new ControlDetails(Controls.COUNT));
    controls.add(new ControlDetails(Controls.DIMENTIONS));
    controls.add(new ControlDetails(Controls.STROKE));
    controls.add(new ControlDetails(Controls.FILL_COLOR));
    controls.add(new ControlDetails(Controls.ROTATION));
    controls.add(new ControlDetails(Controls.ROTATION_ORIENTATION));
    controls.add(new ControlDetails(Controls.POSITION_OFFSET));
    controls.add(new ControlDetails(Controls.FOREGROUND_COLORS));
    controls.add(new ControlDetails(Controls.BACKGROUND_COLORS));
    controls.add(new ControlDetails(Controls.COMPOSITES));

    return controls;
  }

  @Override
  protected void doTweakControls(LayerControlsInterface controls) {
    // Starting size is a sixth of the layer in each direction, using integer division. A 600 by
    // 300 layer gives 100 by 50, and sizes below 6 give 0.
    controls.doSetWidth(doGetWidth() / 6);
    controls.doSetHeight(doGetHeight() / 6);
  }

  /**
   * Reads fields in the order doSaveToStream writes them. Version 1 streams end before the
   * offsets, so offset X and Y keep whatever the controls already hold. Any other version throws.
   */
  public Rectangles(int version, InputStream in) throws IOException {
    switch (version) {
      case 1:
        getControls().doSetRandomizer(ByteUtils.inInt(in));
        getControls().doSetCount(ByteUtils.inInt(in));
        getControls().doSetWidth(ByteUtils.inInt(in));
        getControls().doSetHeight(ByteUtils.inInt(in));

        getControls().doSetStrokeThickness(ByteUtils.inInt(in));
        getControls().doSetStrokeDash(ByteUtils.inInt(in));
        getControls().doSetFill(ByteUtils.inBool(in));
        getControls().doSetRotationInDegrees(ByteUtils.inInt(in));
        getControls().doSetFgRed(ByteUtils.inInt(in));
        getControls().doSetFgGreen(ByteUtils.inInt(in));
        getControls().doSetFgBlue(ByteUtils.inInt(in));

        getControls().doSetFgFixed(ByteUtils.inBool(in));
        getControls().doSetBgRed(ByteUtils.inInt(in));
        getControls().doSetBgGreen(ByteUtils.inInt(in));
        getControls().doSetBgBlue(ByteUtils.inInt(in));
        getControls().doSetCompositeSelected(ByteUtils.inInt(in));
        break;
      case 2:
        getControls().doSetRandomizer(ByteUtils.inInt(in));
        getControls().doSetCount(ByteUtils.inInt(in));
        getControls().doSetWidth(ByteUtils.inInt(in));
        getControls().doSetHeight(ByteUtils.inInt(in));

        getControls().doSetStrokeThickness(ByteUtils.inInt(in));
        getControls().doSetStrokeDash(ByteUtils.inInt(in));
        getControls().doSetFill(ByteUtils.inBool(in));
        getControls().doSetRotationInDegrees(ByteUtils.inInt(in));
        getControls().doSetFgRed(ByteUtils.inInt(in));
        getControls().doSetFgGreen(ByteUtils.inInt(in));
        getControls().doSetFgBlue(ByteUtils.inInt(in));

        getControls().doSetFgFixed(ByteUtils.inBool(in));
        getControls().doSetBgRed(ByteUtils.inInt(in));
        getControls().doSetBgGreen(ByteUtils.inInt(in));
        getControls().doSetBgBlue(ByteUtils.inInt(in));
        getControls().doSetCompositeSelected(ByteUtils.inInt(in));
        // The two offsets are the only fields version 2 adds, placed after the composite
        // selection.
        getControls().doSetOffsetX(ByteUtils.inInt(in));
        getControls().doSetOffsetY(ByteUtils.inInt(in));
        break;

      default:
        throw new UnsupportedOperationException("Version not supported:"+version);
    }
  }

  @Override
  public void doSaveToStream(OutputStream out) throws IOException {
    // Writes the version 2 layout. Adding or reordering a field here needs a new read case and a
    // higher CURRENT_FILE_VERSION, or earlier files would be read out of step.
    ByteUtils.outInt(out, getControls().doGetRandomizer());
    ByteUtils.outInt(out, getControls().doGetDrawCount());
    ByteUtils.outInt(out, getControls().doGetWidth());
    ByteUtils.outInt(out, getControls().doGetHeight());

    ByteUtils.outInt(out, getControls().doGetStrokeThickness());
    ByteUtils.outInt(out, getControls().doGetStrokeDash());
    ByteUtils.outBool(out, getControls().doGetFill());
    ByteUtils.outInt(out, getControls().doGetRotationInDegrees());
    ByteUtils.outInt(out, getControls().doGetFgRed());
    ByteUtils.outInt(out, getControls().doGetFgGreen());
    ByteUtils.outInt(out, getControls().doGetFgBlue());

    ByteUtils.outBool(out, getControls().doIsFgFixed());
    ByteUtils.outInt(out, getControls().doGetBgRed());
    ByteUtils.outInt(out, getControls().doGetBgGreen());
    ByteUtils.outInt(out, getControls().doGetBgBlue());
    ByteUtils.outInt(out, getControls().doGetCompositeSelected());
    ByteUtils.outInt(out, getControls().doGetOffsetX());
    ByteUtils.outInt(out, getControls().doGetOffsetY());
  }

  @Override
  public int doGetCurrentFileVersion() {
    return CURRENT_FILE_VERSION;
  }

}
