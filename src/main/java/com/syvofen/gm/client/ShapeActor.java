package com.syvofen.gm.client;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Adapts a {@link ShapeRenderer} draw to a stage actor. The batch is ended around the shape draw and restarted afterwards, so the shape lands between
 * the widgets drawn before and after this actor in the actor tree.
 */
class ShapeActor extends Actor {

	/**
	 * Draws the shape in the actor's bounds; the {@link ShapeRenderer} already carries the batch's projection and transform.
	 */
	interface Drawer {
		void draw(ShapeRenderer shapes, float x, float y, float width, float height);
	}

	private final ShapeRenderer shapes;
	private final Drawer drawer;

	/**
	 * Copies the batch's projection and transform matrices onto the shape renderer.
	 */
	static void project(ShapeRenderer shapes, Batch batch) {
		shapes.setProjectionMatrix(batch.getProjectionMatrix());
		shapes.setTransformMatrix(batch.getTransformMatrix());
	}

	ShapeActor(ShapeRenderer shapes, Drawer drawer) {
		this.shapes = shapes;
		this.drawer = drawer;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// The batch is ended to flush pending sprites first, so earlier widgets stay underneath
		// the shape.
		batch.end();
		// Matrices are copied on every draw so the shape follows the current camera and any group
		// transform.
		project(shapes, batch);
		drawer.draw(shapes, getX(), getY(), getWidth(), getHeight());
		batch.begin();
	}
}
