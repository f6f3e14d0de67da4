/*
 * Contract for a progress indicator that callers can show and hide.
 */
package com.zalsaren.parfilthmsl;

public interface IProgress {
    void show();
    void hide();
}
