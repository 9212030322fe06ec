/*
 * One row in the tool tree: an add marker, a stretching button named after a Layer, and a red
 * warning icon with a tooltip when that layer reports it breaks tiling. Clicking the button passes
 * this row's Layer instance to the application's buttonClick.
 */
package com.syvofen.tools.graphics.instex.ui;

import com.syvofen.tools.graphics.instex.layer.Layer;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class InstexLayerSelection extends HBox {
    private Layer layer;

    public InstexLayerSelection(Layer layerType) {
        layer = layerType;
        Label addEmoji = new Label("➕");
        Button layerButton = new Button(layerType.doGetToolName());
        layerButton.setMaxWidth(Double.MAX_VALUE);
        layerButton.getStyleClass().add("instex-add-tool-button");
        HBox.setHgrow(layerButton, Priority.ALWAYS);

        if (layerType.breaksTiling()) {
            Label warnIcon = new Label("⚠");
            warnIcon.setStyle("-fx-text-fill: #cc2200;");
            Tooltip tip = new Tooltip("This tool may break seamless tiling");
            warnIcon.setTooltip(tip);
            this.getChildren().addAll(addEmoji, layerButton, warnIcon);
        } else {
            this.getChildren().addAll(addEmoji, layerButton);
        }

        layerButton.setOnAction(event -> {
            ApplicationWindow.getApp().buttonClick(event, layer);
        });
    }
}
