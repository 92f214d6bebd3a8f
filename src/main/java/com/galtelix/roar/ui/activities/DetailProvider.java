/*
 * Gives callers the PermissionDialogs instance held by whatever implements it.
 */
package com.galtelix.roar.ui.activities;

import com.galtelix.roar.ui.browser.PermissionDialogs;

public interface DetailProvider {
	PermissionDialogs getPermissionDialogs();
}
