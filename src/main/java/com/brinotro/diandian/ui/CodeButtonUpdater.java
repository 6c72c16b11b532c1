/*
 * Sets the get-code button's text and enabled state on whatever thread runs it; callers post it
 * through runOnUiThread so the views are changed on the UI thread.
 */
package com.brinotro.diandian.ui;

final class CodeButtonUpdater implements Runnable {
	final ShareLogin login;
	final String text;
	final boolean enabled;

	CodeButtonUpdater(ShareLogin login, String text, boolean enabled) {
		this.login = login;
		this.text = text;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		login.getCodeButton.setText(text);
		login.getCodeButton.setEnabled(enabled);
	}
}
