/*
 * Wraps a JavaFX Canvas in a ScrollPane and handles zoom and pan itself. A Scale transform on the
 * canvas carries the zoom. Event filters on the scroll pane turn wheel steps into zoom about the
 * pointer, and turn middle-button or space+primary drags into scroll-value changes. The press
 * filter records the start point and scroll values, the drag filter measures against them, and the
 * release filter ends the pan; spaceDown is set by key filters added to whichever scene the pane
 * joins. doZoom sets zoomFactor, the Scale and zoomProperty together. doDrawOverlays draws onto
 * the same canvas, treating it as a 3x3 tiling of one texture.
 */
package com.syvofen.tools.graphics.instex.ui;

import java.awt.image.BufferedImage;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;

/**
 * Zoom/scroll canvas with middle-button drag panning,
 * space+left-click panning, and viewport overlay drawing.
 */
public class InstexCanvas extends AnchorPane {
    Canvas canvas;
    private ScrollPane scrollPane;
    private Scale canvasScale;

    // Zoom
    private double zoomFactor = 1.0;
    private static final double ZOOM_MIN = 0.1;
    private static final double ZOOM_MAX = 16.0;
    /**
     * Mirrors zoomFactor for listeners. Only doZoom writes it here, and nothing in this class
     * listens to it, so setting it from outside does not rescale the canvas.
     */
    private final DoubleProperty zoomProperty = new SimpleDoubleProperty(1.0);
    private final BooleanProperty gridVisibleProperty = new SimpleBooleanProperty(false);

    // Drag scroll state
    private double dragStartX, dragStartY;
    /**
     * Captured at press. Each drag event recomputes the position from these and the press point,
     * so the total distance dragged fixes the scroll position.
     */
    private double dragStartHValue, dragStartVValue;
    private boolean panActive = false;
    private boolean spaceDown = false;

    // Last composed image
    private BufferedImage lastComposedImage;

    public InstexCanvas() {
        canvas = new Canvas();
        // The pivot is at 0,0, so scaling grows the canvas right and down; the pan and zoom math
        // measure offsets from the top-left on that basis.
        canvasScale = new Scale(1.0, 1.0, 0, 0);
        canvas.getTransforms().add(canvasScale);

        Group canvasGroup = new Group(canvas);
        // The Group's bounds include the canvas transform, so the ScrollPane sees the scaled size
        // as its content size.
        scrollPane = new ScrollPane(canvasGroup);
        scrollPane.setPrefSize(256, 256);
        scrollPane.setFocusTraversable(true);
        // Use manual panning instead of ScrollPane's built-in pannable
        scrollPane.setPannable(false);

        // Scroll wheel zoom
        scrollPane.addEventFilter(ScrollEvent.SCROLL, e -> {
            // Scrolls with deltaY of 0 pass through to the ScrollPane. Any vertical wheel step
            // zooms by one fixed step, whatever its size, and is consumed so the pane does not
            // also scroll.
            if (e.getDeltaY() != 0) {
                doZoom(e.getDeltaY() > 0, e.getX(), e.getY());
                e.consume();
            }
        });

        // Drag pan: record start on press, apply delta on drag
        scrollPane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            scrollPane.requestFocus();
            boolean startPan = (e.getButton() == MouseButton.MIDDLE) ||
                    (spaceDown && e.getButton() == MouseButton.PRIMARY);
            if (startPan) {
                dragStartX = e.getX();
                dragStartY = e.getY();
                dragStartHValue = scrollPane.getHvalue();
                dragStartVValue = scrollPane.getVvalue();
                panActive = true;
                e.consume();
            }
        });
        scrollPane.addEventFilter(MouseEvent.MOUSE_DRAGGED, e -> {
            if (!panActive) return;
            // Also stops moving once the triggering button is no longer held, or once space is
            // released during a primary drag.
            if (!(e.isMiddleButtonDown() || (spaceDown && e.isPrimaryButtonDown()))) return;
            double dx = e.getX() - dragStartX;
            double dy = e.getY() - dragStartY;
            Bounds viewport = scrollPane.getViewportBounds();
            // Example: a 300 px wide canvas at zoom 2 in a 300 px viewport can scroll 300 px.
            // Dragging 30 px right lowers hvalue by 30/300 = 0.1, moving the view left so the
            // content follows the pointer.
            double scrollableW = Math.max(0, canvas.getWidth() * zoomFactor - viewport.getWidth());
            double scrollableH = Math.max(0, canvas.getHeight() * zoomFactor - viewport.getHeight());
            if (scrollableW > 0) {
                double newH = dragStartHValue - dx / scrollableW;
                scrollPane.setHvalue(Math.max(0, Math.min(1, newH)));
            }
            if (scrollableH > 0) {
                double newV = dragStartVValue - dy / scrollableH;
                scrollPane.setVvalue(Math.max(0, Math.min(1, newV)));
            }
            e.consume();
        });
        // Releasing any button ends the pan.
        scrollPane.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            panActive = false;
        });

        // Track space key for pan mode
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
                    if (e.getCode() == KeyCode.SPACE) spaceDown = true;
                });
                newScene.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
                    if (e.getCode() == KeyCode.SPACE) spaceDown = false;
                });
            }
        });

        setTopAnchor(scrollPane, 0.0);
        setLeftAnchor(scrollPane, 0.0);
        setRightAnchor(scrollPane, 0.0);
        setBottomAnchor(scrollPane, 0.0);
        getChildren().add(scrollPane);
    }

    private void doZoom(boolean zoomIn, double mouseViewportX, double mouseViewportY) {
        double oldZoom = zoomFactor;
        // Each step multiplies or divides by 1.1, so two steps in from 1.0 give 1.21, and the
        // result is clamped to 0.1..16.
        double newZoom = zoomIn ? oldZoom * 1.1 : oldZoom / 1.1;
        newZoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, newZoom));
        // At a limit the clamped value equals the old one, for example 16 * 1.1 clamped back to
        // 16. The method then returns without touching scale or scroll.
        if (newZoom == oldZoom) return;

        Bounds viewport = scrollPane.getViewportBounds();
        double viewW = viewport.getWidth();
        double viewH = viewport.getHeight();

        // Compute scroll positions that keep the mouse point stable
        double newHV = doComputeScrollAfterZoom(viewW, canvas.getWidth(), oldZoom, newZoom,
                scrollPane.getHvalue(), mouseViewportX);
        double newVV = doComputeScrollAfterZoom(viewH, canvas.getHeight(), oldZoom, newZoom,
                scrollPane.getVvalue(), mouseViewportY);

        zoomFactor = newZoom;
        canvasScale.setX(newZoom);
        canvasScale.setY(newZoom);
        zoomProperty.set(newZoom);

        // Apply scroll after layout updates
        final double fH = newHV;
        final double fV = newVV;
        // The scroll values only map correctly once the pane has laid out the rescaled content.
        // They are applied on a later pulse, and skipped on an axis where the content fits.
        Platform.runLater(() -> {
            double newScrollableW = Math.max(0, canvas.getWidth() * zoomFactor - scrollPane.getViewportBounds().getWidth());
            double newScrollableH = Math.max(0, canvas.getHeight() * zoomFactor - scrollPane.getViewportBounds().getHeight());
            if (newScrollableW > 0) scrollPane.setHvalue(fH);
            if (newScrollableH > 0) scrollPane.setVvalue(fV);
        });
    }

    /**
     * Compute the new scroll value after zooming, keeping the canvas point under the mouse in place.
     */
    static double doComputeScrollAfterZoom(double viewSize, double canvasSize,
                                          double oldZoom, double newZoom,
                                          double oldScrollValue, double mousePosInViewport) {
        // Scrollable extent is how far the scaled canvas exceeds the view. If the canvas fits
        // after zooming there is nothing to scroll, and 0 is returned.
        double oldScrollable = Math.max(0, canvasSize * oldZoom - viewSize);
        double newScrollable = Math.max(0, canvasSize * newZoom - viewSize);
        if (newScrollable <= 0) return 0;

        // Example: view 200, canvas 256, zoom 1 to 1.1, scroll 0.5, mouse at 100. Old offset
        // 0.5*56 = 28 puts canvas point 128 under the mouse; 128*1.1 - 100 = 40.8, and 40.8/81.6
        // gives 0.5 again.
        double oldOffset = oldScrollValue * oldScrollable;
        // Canvas-space position under the mouse
        double mouseCanvas = (oldOffset + mousePosInViewport) / oldZoom;
        // After zoom, that canvas position would be at this pixel offset
        double newOffset = mouseCanvas * newZoom - mousePosInViewport;
        return Math.max(0, Math.min(1, newOffset / newScrollable));
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public DoubleProperty doGetZoomProperty() {
        return zoomProperty;
    }

    public BooleanProperty doGetGridVisibleProperty() {
        return gridVisibleProperty;
    }

    /**
     * Draw viewport indicator rectangles and optional grid overlay.
     */
    public void doDrawOverlays(int textureW, int textureH) {
        // A zero or negative size draws nothing. The canvas is not cleared here, so overlays land
        // on whatever was drawn before.
        if (textureW <= 0 || textureH <= 0) return;
        GraphicsContext gc = canvas.getGraphicsContext2D();
        // Save/restore keeps the stroke colour and width set below from leaking into later drawing
        // on this context.
        gc.save();

        // Viewport indicator: white rectangle around tile [1][1]
        gc.setLineWidth(1.0);
        gc.setStroke(Color.WHITE);
        // The half-pixel offset puts 1 px strokes on pixel centres so they stay sharp. The middle
        // tile spans textureW..2*textureW horizontally.
        gc.strokeRect(textureW + 0.5, textureH + 0.5, textureW - 1, textureH - 1);

        // Subtle white outer border around the full 3x3 grid
        gc.setStroke(Color.color(1, 1, 1, 0.25));
        gc.strokeRect(0.5, 0.5, textureW * 3 - 1, textureH * 3 - 1);

        // Grid overlay
        if (gridVisibleProperty.get()) {
            // Lines start one step inside the middle tile and stop before its far edge. With
            // textureW 256 this gives x = 288, 320 … 480, seven lines; the grid setting is read
            // only when this method runs.
            int gridStep = 32;
            gc.setLineWidth(0.5);
            gc.setStroke(Color.color(1, 1, 1, 0.4));
            // Vertical lines within viewport
            for (int gx = textureW + gridStep; gx < textureW * 2; gx += gridStep) {
                gc.strokeLine(gx, textureH, gx, textureH * 2);
            }
            // Horizontal lines within viewport
            for (int gy = textureH + gridStep; gy < textureH * 2; gy += gridStep) {
                gc.strokeLine(textureW, gy, textureW * 2, gy);
            }
        }

        gc.restore();
    }

    public void doSetComposedImage(java.awt.image.BufferedImage image) {
        // Holds the reference only; this class never draws it.
        lastComposedImage = image;
    }

    public java.awt.image.BufferedImage doGetComposedImage() {
        return lastComposedImage;
    }
}
