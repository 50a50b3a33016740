package eu.chainfire.libdslr;

class FocusEventListener implements PropertyChangeListener {
	
	final CameraSessionThread session;

	FocusEventListener(final CameraSessionThread session) {
		this.session = session;
	}

	@Override
	public void onPropertyChanged(final int sessionId, final long param, final long total) {
		// For event 0x1002, total picks the focus state: 0 Fail, 1 Focus, 3 None. 2 applies only
		// while the result is None. Fail and Focus end the focus round, so the next half press can
		// start one. Other events go to handleEvent.
		if (param == 0x1002) {
			if (total == 0) {
				session.focusState = 0;
				session.setFocusResult(false, FocusState.Fail);
			} else if (total == 1) {
				session.focusState = 0;
				session.setFocusResult(false, FocusState.Focus);
			} else if (total == 2) {
				if (session.focusResult == FocusState.None) {
					session.setFocusResult(true, FocusState.None);
				}
			} else if (total == 3) {
				session.setFocusResult(false, FocusState.None);
			}
		} else {
			session.handleEvent(param, total);
		}
	}
}
