/*
 * Stand-in for Intel INDE Media for Mobile (org.m4m): only the members this project calls.
 */
package org.m4m.domain;

public class Resolution {
	private final int width;
	private final int height;

	public Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int width() {
		return width;
	}

	public int height() {
		return height;
	}
}
