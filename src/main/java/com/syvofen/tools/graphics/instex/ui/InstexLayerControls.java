package com.syvofen.tools.graphics.instex.ui;

import com.syvofen.tools.graphics.instex.layer.Layer;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;

public class InstexLayerControls extends VBox {
    private final Label _header;

    public InstexLayerControls() {
        _header = new Label("No layer selected");
        _header.getStyleClass().add("layer-controls-header");

        getChildren().addAll(_header, new Separator());
        setMinWidth(256);
    }

    /**
     * Shows the controls for the given layer, replacing any previous controls.
     * Pass null to clear.
     */
    public void setControls(Layer layer) {
        // Remove old controls beyond the header and separator (keep first 2)
        while (getChildren().size() > 2) {
            getChildren().remove(2);
        }
        if (layer != null) {
            _header.setText(layer.doGetToolName());
            // The result of getControls() is cast to Node. A non-Node value throws
            // ClassCastException.
            getChildren().add((Node) layer.getControls());
        } else {
            _header.setText("No layer selected");
        }
    }
}
