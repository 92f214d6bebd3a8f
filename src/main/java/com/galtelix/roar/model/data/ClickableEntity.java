/*
 * Adds nothing to IClickableRoarObject; AbsDrawableEntity takes on the click contract through it.
 */
package com.galtelix.roar.model.data;

public interface ClickableEntity extends IClickableRoarObject {

}
