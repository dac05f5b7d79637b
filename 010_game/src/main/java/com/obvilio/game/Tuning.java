package com.obvilio.game;

/**
 * Movement values from /res/param.bin, in 10-bit fixed point: the enemies walk at gravity,
 * are knocked back at walkSpeed, fall at most maxFallSpeed and jump at dashSpeed.
 */
final class Tuning {

    /**
     * Zero until assigned. In 10-bit fixed point, 1024 is one whole unit.
     */
    static int walkSpeed, runSpeed, jumpSpeed, jumpHeight, gravity, maxFallSpeed, dashSpeed, knockback;

    private Tuning() {
    }
}
