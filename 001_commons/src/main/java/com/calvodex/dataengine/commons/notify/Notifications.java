/*
 * Keeps two process-wide on/off notification flags, both off at start; showNotification and
 * hideNotification set and clear a constant's flag, check reports it, and toString gives each its
 * lowercase key.
 */
package com.calvodex.dataengine.commons.notify;

public enum Notifications {

	DR_MISSING_CHECK(false) {
		@Override
		public boolean check() {
			boolean retVal = false;

			if (DR_MISSING_CHECK.isNotificationSet) {
				retVal = true;
			}
			return retVal;
		}

		@Override
		public String toString() {
			return "datarepository_missing";
		}
	},
	RESTART_LIMIT_CHECK(false) {
		@Override
		public boolean check() {
			boolean retVal = false;

			if (RESTART_LIMIT_CHECK.isNotificationSet) {
				retVal = true;
			}
			return retVal;
		}

		@Override
		public String toString() {
			return "de_restarting_frequently";
		}

	};

	/**
	 * Mutable state on an enum constant, so every holder of the same constant sees one shared
	 * flag.
	 */
	private boolean isNotificationSet;

	Notifications(boolean notificationSet) {
		isNotificationSet = notificationSet;
	}

	public abstract boolean check();

	public abstract String toString();

	public void showNotification() {
		this.isNotificationSet = true;
	}

	public void hideNotification() {
		this.isNotificationSet = false;
	}
}
