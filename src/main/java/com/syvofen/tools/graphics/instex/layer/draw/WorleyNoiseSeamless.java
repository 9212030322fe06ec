/*
 * Renders seamlessly tiling cellular noise by splitting the image into a grid of cells, each given
 * one seeded feature point. Every pixel takes its colour from a two-colour gradient lookup, chosen
 * by its distance to the nearest feature among its own cell and the eight cells around it.
 * Neighbour cell indices wrap around the grid while their positions stay unwrapped, so distances
 * across the tile edge match distances inside it. The stream constructor reads the saved controls
 * back in the same order doSaveToStream writes them.
 */
package com.syvofen.tools.graphics.instex.layer.draw;

import com.syvofen.image_lib.blends.CompositeList;
import com.syvofen.image_lib.palette.GradientMap;
import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.ControlDetails;
import com.syvofen.tools.graphics.instex.node.Controls;
import com.syvofen.tools.graphics.instex.node.LayerControlsInterface;
import com.syvofen.tools.graphics.instex.utils.ByteUtils;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Worley/cellular noise — seamlessly tileable.
 * Each pixel is coloured by its distance to the nearest feature point (F1).
 */
public class WorleyNoiseSeamless extends Draw
{
    private GradientMap gradient = new GradientMap();

    public WorleyNoiseSeamless()
    {
        super();
    }

    /**
     * Version 1 reads twelve ints in the order doSaveToStream writes them; any other version
     * throws.
     */
    public WorleyNoiseSeamless( int version, InputStream in ) throws IOException
    {
        super();
        switch ( version )
        {
            case 1:
                getControls().doSetRandomizer( ByteUtils.inInt( in ) );
                getControls().doSetWidth( ByteUtils.inInt( in ) );
                getControls().doSetHeight( ByteUtils.inInt( in ) );
                getControls().doSetMin( ByteUtils.inInt( in ) );
                getControls().doSetMax( ByteUtils.inInt( in ) );
                getControls().doSetFgRed( ByteUtils.inInt( in ) );
                getControls().doSetFgGreen( ByteUtils.inInt( in ) );
                getControls().doSetFgBlue( ByteUtils.inInt( in ) );
                getControls().doSetBgRed( ByteUtils.inInt( in ) );
                getControls().doSetBgGreen( ByteUtils.inInt( in ) );
                getControls().doSetBgBlue( ByteUtils.inInt( in ) );
                getControls().doSetCompositeSelected( ByteUtils.inInt( in ) );
                break;
            default:
                throw new UnsupportedOperationException( "Version not supported: " + version );
        }
    }

    private static final int CURRENT_FILE_VERSION = 1;

    @Override
    public int doGetCurrentFileVersion()
    {
        return CURRENT_FILE_VERSION;
    }


    @Override
    public void doSaveToStream( OutputStream out ) throws IOException
    {
        ByteUtils.outInt( out, getControls().doGetRandomizer() );
        ByteUtils.outInt( out, getControls().doGetWidth() );
        ByteUtils.outInt( out, getControls().doGetHeight() );
        ByteUtils.outInt( out, getControls().doGetMin() );
        ByteUtils.outInt( out, getControls().doGetMax() );
        ByteUtils.outInt( out, getControls().doGetFgRed() );
        ByteUtils.outInt( out, getControls().doGetFgGreen() );
        ByteUtils.outInt( out, getControls().doGetFgBlue() );
        ByteUtils.outInt( out, getControls().doGetBgRed() );
        ByteUtils.outInt( out, getControls().doGetBgGreen() );
        ByteUtils.outInt( out, getControls().doGetBgBlue() );
        ByteUtils.outInt( out, getControls().doGetCompositeSelected() );
    }

    @Override
    public boolean breaksTiling()
    {
        // Reports that this layer keeps the image tileable, which the wrapped neighbour lookup in
        // doUpdateLayer provides.
        return false;
    }

    @Override
    public String doGetToolName()
    {
        return "Worley Noise";
    }

    @Override
    public Layer newLayer()
    {
        return new WorleyNoiseSeamless();
    }

    @Override
    protected List<ControlDetails> doGetControlRequirements()
    {
        ArrayList<ControlDetails> controls = new ArrayList<>();
        controls.add( new ControlDetails( Controls.RANDOMIZER ) );
        // The width and height of this control are the cell counts across and down; the default 4
        // gives a 4 by 4 grid.
        controls.add( new ControlDetails( Controls.DIMENTIONS, 1, 64, 4 ) );
        controls.add( new ControlDetails( Controls.FOREGROUND_COLORS ) );
        controls.add( new ControlDetails( Controls.BACKGROUND_COLORS ) );
        controls.add( new ControlDetails( Controls.COMPOSITES ) );
        return controls;
    }

    @Override
    protected void doTweakControls( LayerControlsInterface controls )
    {
        // Sets additive compositing and a 4 by 4 grid; the colours are not changed here.
        controls.doSetCompositeSelected( CompositeList.ADD );
        controls.doSetWidth( 4 );
        controls.doSetHeight( 4 );
    }

    @Override
    protected void doUpdateLayer( Graphics2D g2d )
    {
        // Clamped so a zero or negative count still gives one cell.
        int cellsX = Math.max( 1, getControls().doGetWidth() );
        int cellsY = Math.max( 1, getControls().doGetHeight() );
        int imgW = doGetWidth(), imgH = doGetHeight();
        int seed = getControls().doGetRandomizer();

        // Cell sizes may be fractional; e.g. a 250-pixel-wide image with 4 cells gives 62.5-pixel
        // cells.
        double cellW = (double) imgW / cellsX;
        double cellH = (double) imgH / cellsY;

        // Pre-generate one random feature point per cell, wrapping coordinates via modulo
        double[][] fpx = new double[cellsX][cellsY];
        double[][] fpy = new double[cellsX][cellsY];
        for ( int cx = 0; cx < cellsX; cx++ )
        {
            for ( int cy = 0; cy < cellsY; cy++ )
            {
                // Each cell gets its own hash of the seed and its indices, so its point depends
                // only on the seed and the cell position, not on loop order. Points are stored as
                // 0..1 fractions of a cell.
                long h = seed ^ ( (long) cx * 2654435761L ) ^ ( (long) cy * 805459861L );
                Random r = new Random( h );
                fpx[cx][cy] = r.nextDouble();
                fpy[cx][cy] = r.nextDouble();
            }
        }

        gradient.clearGradient();
        gradient.addGradientColor( getControls().doGetForgroundColor() );
        gradient.addGradientColor( getControls().doGetBackgroundColor(), 256 );
        gradient.build();

        // Half a cell diagonal; e.g. 64 by 64 cells give about 45.25, and pixels farther than that
        // from every feature clamp to index 255.
        double normFactor = Math.hypot( cellW, cellH ) * 0.5;
        int[] lut = buildLut( gradient );

        int[] pixels = new int[imgW * imgH];
        for ( int x = 0; x < imgW; x++ )
        {
            int cellX = (int) ( x / cellW );
            for ( int y = 0; y < imgH; y++ )
            {
                int cellY = (int) ( y / cellH );
                double minDist = Double.MAX_VALUE;

                // Only the 3 by 3 block of cells around the pixel is searched.
                for ( int dcx = -1; dcx <= 1; dcx++ )
                {
                    // The double modulo keeps the index non-negative, because Java's % keeps the
                    // sign of the dividend; e.g. cellX 0, dcx -1 and cellsX 4 give 3.
                    int ncx = ( ( cellX + dcx ) % cellsX + cellsX ) % cellsX;
                    for ( int dcy = -1; dcy <= 1; dcy++ )
                    {
                        int ncy = ( ( cellY + dcy ) % cellsY + cellsY ) % cellsY;
                        // Place neighbor features in their unwrapped cell position so
                        // wrapping distances are measured correctly across tile boundaries
                        double featureX = ( cellX + dcx ) * cellW + fpx[ncx][ncy] * cellW;
                        double featureY = ( cellY + dcy ) * cellH + fpy[ncx][ncy] * cellH;
                        double dx = x - featureX;
                        double dy = y - featureY;
                        double dist = Math.sqrt( dx * dx + dy * dy );
                        if ( dist < minDist ) minDist = dist;
                    }
                }

                // Nearest-feature distance, normalised to half a cell diagonal
                double gray = Math.min( minDist / normFactor, 1.0 );
                int colorIdx = (int) ( gray * 255 );
                colorIdx = Math.min( colorIdx, 255 );
                pixels[y * imgW + x] = lut[colorIdx];
            }
        }

        // The finished buffer is written in one call.
        doGetImage().setRGB( 0, 0, imgW, imgH, pixels, 0, imgW );
    }
}
