/*
 * A one-line status strip with a free-text message on the left. On the right are cursor position,
 * zoom, dimensions, last render time and the highest render time seen, each replaced by its own
 * setter.
 */
package com.syvofen.tools.graphics.instex.ui;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class InstexStatusBar extends HBox {
    private Label messageLabel;
    private Label cursorLabel;
    private Label zoomLabel;
    private Label dimensionsLabel;
    private Label renderTimeLabel;
    private Label renderTimeMaxLabel;
    private long maxRenderMs = 0;

    public InstexStatusBar() {
        super(6);
        setPadding(new Insets(2, 8, 2, 8));

        messageLabel = new Label();
        cursorLabel = new Label("---");
        zoomLabel = new Label("Zoom: 100%");
        dimensionsLabel = new Label("256 × 256 px");
        renderTimeLabel = new Label("Render: -- ms");
        renderTimeMaxLabel = new Label("Max: -- ms");

        // Spacer pushes right-side items to the right
        Region spacer = new Region();
        // The spacer takes all spare width, so the message keeps to the left and the other labels
        // to the right.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        getChildren().addAll(
                messageLabel,
                spacer,
                new Separator(javafx.geometry.Orientation.VERTICAL),
                cursorLabel,
                new Separator(javafx.geometry.Orientation.VERTICAL),
                zoomLabel,
                new Separator(javafx.geometry.Orientation.VERTICAL),
                dimensionsLabel,
                new Separator(javafx.geometry.Orientation.VERTICAL),
                renderTimeLabel,
                new Separator(javafx.geometry.Orientation.VERTICAL),
                renderTimeMaxLabel
        );
    }

    public void doSetMessage(String text) {
        messageLabel.setText(text);
    }

    public void doSetCursorPos(int x, int y) {
        cursorLabel.setText("X: " + x + ", Y: " + y);
    }

    public void doClearCursorPos() {
        cursorLabel.setText("---");
    }

    public void doSetZoom(double zoom) {
        // Zoom is shown as a rounded percentage: 1.1 shows as 110%, and 1/1.1 (about 0.909) as
        // 91%.
        zoomLabel.setText("Zoom: " + Math.round(zoom * 100) + "%");
    }

    public void doSetDimensions(int width, int height) {
        dimensionsLabel.setText(width + " × " + height + " px");
    }

    public void doSetRenderTime(long ms) {
        // The maximum only rises and is never reset here. Because it starts at 0, renders of 0 ms
        // leave the label at "Max: -- ms".
        if (ms > maxRenderMs) {
            maxRenderMs = ms;
            renderTimeMaxLabel.setText("Max: " + maxRenderMs + " ms");
        }
        renderTimeLabel.setText("Render: " + ms + " ms");
    }
}
