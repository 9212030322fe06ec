/*
 * Starts the JavaFX application: it builds the main window inside a styled scene with a minimum
 * size, optionally opens a recipe file named as the first command-line argument, and then shows
 * the stage. The stage is kept in a static field so other code can reach it through getStage.
 */
package com.syvofen.tools.graphics.instex;

import com.syvofen.tools.graphics.instex.layer.Layer;
import com.syvofen.tools.graphics.instex.node.LayerControls;
import com.syvofen.tools.graphics.instex.ui.ApplicationWindow;

import java.io.File;
import java.util.List;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class InSTex extends Application {
	
	static {
		// Runs once when the class is loaded, ahead of start, so Layer uses the LayerControls
		// constructor as its controls provider.
		Layer.doSetControlsProvider( LayerControls::new );
	}

	static Stage _stage;

	@Override
	public void start(Stage stage) throws Exception {
		ApplicationWindow root = new ApplicationWindow();
		Scene scene = new Scene( root );
		scene.getStylesheets().add( InSTex.class.getResource( "default.css" ).toExternalForm() );

		_stage = stage;
		stage.setMinWidth( 640 );
		stage.setMinHeight( 400 );
		stage.setScene( scene );

		doLoadCliRecipeArgument( root );

		root.doSetupStage( stage );

		stage.show();
	}

	private void doLoadCliRecipeArgument(ApplicationWindow root) {
		List<String> rawParameters = getParameters().getRaw();
		if( rawParameters.isEmpty() ) {
			return;
		}
		File file = new File( rawParameters.get( 0 ) );
		// Only a readable regular file whose name ends in .json in any case is opened, so
		// RECIPE.JSON passes, while a directory or recipe.txt is silently skipped.
		if( !file.isFile() || !file.canRead() || !file.getName().toLowerCase().endsWith( ".json" ) ) {
			return;
		}
		root.doOpenRecipeSession( file );
	}

	public static void main(String[] args) {
		launch( args );
	}

	public static Stage getStage() {
		return _stage;
	}
}
