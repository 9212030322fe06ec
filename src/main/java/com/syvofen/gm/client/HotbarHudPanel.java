package com.syvofen.gm.client;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;
import java.util.function.IntConsumer;

/** Ability hotbar for {@link HotbarPanel} slots. One button per slot plus a bottom-anchored cooldown sweep image. */
final class HotbarHudPanel extends HudPanel {

    private final Runnable onUiClick;
    private final IntConsumer onCast;

    private Window window;
    /**
     * Starts empty so the first sync with any slots builds actors; an empty slot list never builds
     * any.
     */
    private SlotActors[] slots = new SlotActors[0];
    private boolean clickedSincePoll;

    HotbarHudPanel(Runnable onUiClick, IntConsumer onCast) {
        this.onUiClick = onUiClick;
        this.onCast = onCast;
    }

    /** Pushes the current slot models. Rebuilds when the slot count changes (abilities added/removed). */
    void sync(Stage stage, Skin skin, UiTheme theme, HudWindow win, List<HotbarPanel.Slot> slotList) {
        super.sync(stage, skin, theme, win);
        // Same-size lists reuse the existing actors and only re-apply geometry and text. rebuild
        // adds to the window stored by build.
        if (slotList.size() != slots.length) rebuild(skin, slotList.size());
        for (int i = 0; i < slotList.size(); i++) slots[i].apply(i, slotList.get(i), win.x, win.y);
    }

    /** Whether a left pointer-down landed on the hotbar since the last poll; resets the flag. */
    boolean consumeClick() {
        boolean result = clickedSincePoll;
        clickedSincePoll = false;
        return result;
    }

    @Override
    String windowStyleName() {
        return "arcane";
    }

    @Override
    void build(Window window, Skin skin, UiTheme theme) {
        this.window = window;
        window.setTouchable(Touchable.enabled);

        // Pointer-down marker: covers slot-gap and empty-hotbar cases where no child button
        // captures the click.
        clickedSincePoll = false;
        window.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (button == Input.Buttons.LEFT) clickedSincePoll = true;
                // Returning false leaves the event unhandled here, so this listener gets no
                // touchUp or drag follow-ups and the slot buttons still handle the press.
                return false;
            }
        });

        // Old actors belong to the previous window, so resetting to empty forces the next sync to
        // rebuild into this one even if the slot count is unchanged.
        slots = new SlotActors[0];
    }

    private void rebuild(Skin skin, int count) {
        // Detaches the old groups before the array is replaced; otherwise they would stay on the
        // window with no reference.
        for (SlotActors s : slots) s.group.remove();
        slots = new SlotActors[count];
        for (int i = 0; i < count; i++) {
            // Each button's click listener keeps this fixed index. That holds because every slot
            // is recreated whenever the count changes.
            final int index = i;
            SlotActors s = new SlotActors(skin, index);
            window.addActor(s.group);
            slots[i] = s;
        }
    }

    /**
     * One hotbar slot: a local-coordinate Group holding a TextButton plus a stretched cooldown
     * Image on top that covers the slot's bottom {@code cooldownFraction} of its height. The
     * cooldown layer is non-touchable so clicks still reach the button.
     */
    private final class SlotActors {
        final Group group = new Group();
        private final TextButton button;
        private final Image cooldownImage;

        SlotActors(Skin skin, int index) {
            button = new TextButton("", skin, "hotbar-slot");
            cooldownImage = new Image(skin.getDrawable("white"));
            cooldownImage.setColor(0f, 0f, 0f, 0.55f);
            cooldownImage.setTouchable(Touchable.disabled);
            group.addActor(button);
            // Added after the button so the cooldown layer draws above it.
            group.addActor(cooldownImage);

            button.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The UI-click callback runs before the cast callback, on every click.
                    onUiClick.run();
                    onCast.accept(index);
                }
            });
        }

        void apply(int index, HotbarPanel.Slot slot, float winX, float winY) {
            // Group bounds are local: the slot's window-relative position.
            group.setBounds(slot.x - winX, slot.y - winY, slot.w, slot.h);
            button.setBounds(0f, 0f, slot.w, slot.h);
            button.setText(HotbarPanel.label(index, slot.ability));
            // setDisabled styles it like a tinted drawable but does NOT block the click listener.
            button.setDisabled(slot.dimmed());
            // Bottom-anchored cooldown sweep: height = slot.h * cooldownFraction.
            float cdH = slot.h * slot.cooldownFraction;
            cooldownImage.setBounds(0f, 0f, slot.w, cdH);
        }
    }
}
