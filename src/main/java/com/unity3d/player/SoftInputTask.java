/*
 * Applies one soft-keyboard update to the player, either re-enabling input or passing the text to
 * native code, then reports a close when action is 1.
 */
package com.unity3d.player;

    final class SoftInputTask extends UnityPlayer.c {
        final UnityPlayer player;
        final String text;

        final boolean resetInput;
        final int action;

        SoftInputTask(final UnityPlayer player, final boolean resetInput, final String text, final int action) {
            // UnityPlayer.c is an inner class of UnityPlayer, so it must be built with player as
            // its enclosing instance.
            player.super((byte) 0);
            this.player = player;
            this.resetInput = resetInput;
            this.text = text;
            this.action = action;
        }

        @Override
        public final void a() {
            // When resetting, any text is ignored.
            if (resetInput) {
                UnityPlayer.permitInput(player);
            } else if (text != null) {
                player.nativeSetInputString(text);
            }

            // This runs after either branch.
            if (action == 1) {
                player.nativeSoftInputClosed();
            }
        }
    }
