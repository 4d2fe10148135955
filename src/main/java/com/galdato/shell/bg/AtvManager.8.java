package com.galdato.shell.bg;
import android.os.SystemClock;
import android.util.Log;
import com.galdato.shell.ExtHostEventDispatcher;
import com.galdato.shell.Logger;

public class AtvManager
{
	private static String TAG = "galdato.bg.AtvManager";
	private static Logger logger = null;

	/**
	 * Static, so the ready state is shared by every AtvManager instance.
	 */
	private static AtvBoardReadyState atvBoardReadyState = new AtvBoardReadyState();

	PortSensor adbPort;
	PortSensor atvHelperPort;
	PortPresentSensor bootPort;
	InputHelperVersionSensor inputHelperVersionSensor;
	PortPresentSensor wizardCompletePort;

	AtvState atvState = null;

	private long lastAdbEnableTime = 0;
	private int INPUT_HELPER_RESTART_TIMEOUT_MS = 8000;
	private int INPUT_HELPER_CHECK_TIMEOUT_MS = 2000;
	private long lastInputHelperCheckTime = 0;
	private long lastInputHelperStartTime = 0;
	private int ATV_HELPER_RESTART_TIMEOUT_MS = 8000;
	private int ATV_HELPER_CHECK_TIMEOUT_MS = 4000;
	private long lastAtvHelperCheckTime = 0;
	private long lastAtvHelperStartTime = 0;

	public static class UsbNetNotAvailable extends Exception
	{
		public static final long serialVersionUID = 1;
		public UsbNetNotAvailable() {
			super("UsbNetNotAvailable");
		}
	}

	public class InteractiveStage extends Stage
	{
		public InteractiveStage(int id) {
			super(id,true);
		}

		@Override
		public int run()
		{
			return 1000;
		}
	}

	public class InitialWizardStage extends Stage
	{
		private final String TAG = AtvManager.TAG+".InitialWizard"; 
		boolean wizardCompletePortSeen = false;

		public InitialWizardStage()
		{
			super(3);
		}

		private void info(String format, Object... args)
		{
			if (logger != null)
				logger.info("InitialWizard: " + format, args);
			else
				Log.i(TAG, String.format(format,args));
		}

		@Override
		public void onEnteringStage()
		{
			super.onEnteringStage();
			wizardCompletePort.updateSoon();
			wizardCompletePortSeen = false;
			checkFastSensorsLater(0);
		}

		@Override
		public void onLeavingStage() {
			super.onLeavingStage();
		}
		
		@Override
		public int run()
		{
			synchronized (wizardCompletePort)
			{
				// Readings made before this stage started are ignored.
				if (wizardCompletePort.getState() == 0 && wizardCompletePort.hasUpdated(getStageStartTime()))
				{
					atvState.setInitialWizardComplete(true);
					boolean fastStart = isStartingStageReasonable();
					
					if (!wizardCompletePortSeen)
					{
						info("wizard complete port OK");
						if (fastStart)
							info("fast start is reasonable, try to wait for adb port...");
						wizardCompletePortSeen = true;
					}
					
					if (fastStart)
					{
						// The adbPort lock is taken while wizardCompletePort is held. Nested locks
						// must keep this order.
						synchronized (adbPort)
						{
							/*
							 * Port may take some time to become present.
							 */
							if (adbPort.getState() == 0)
							{
								info("wizard complete port OK, adb port OK: starting");
								setStateInternal(7);
								return 0;
							}
							// With a fast start, the adb port gets 4000 ms, counted from the
							// wizard port's state time, before configuring is chosen instead.
							if (adbPort.getStateDuration(wizardCompletePort.getStateTime()) > 4000)
							{
								info("wizard complete port OK, adb port BAD: configuring");
								setStateInternal(6);
								return 0;
							}
						}
						return 1000;
					}
					else
					{
						info("wizard complete port OK: configuring");
						setStateInternal(6);
						return 0;
					}
				}
				// Resetting the flag makes the status lines log again when the port comes back.
				wizardCompletePortSeen = false;
				return 1000;
			}
		}
	}

	public class InitialWizardInteractiveStage extends Stage
	{
		private final String TAG = AtvManager.TAG+".InitialWizardI"; 

		public InitialWizardInteractiveStage()
		{
			super(4, true);
		}

		private void info(String format, Object... args)
		{
			if (logger != null)
				logger.info("InitialWizard: " + format, args);
			else
				Log.i(TAG, String.format(format,args));
		}
		
		@Override
		public int run()
		{
			synchronized (wizardCompletePort)
			{
				if (wizardCompletePort.getState() == 0 && wizardCompletePort.hasUpdated(getStageStartTime()))
				{
					info("wizard complete port OK");
					atvState.setInitialWizardComplete(true);
					setStateInternal(5);
					return 0;
				}
				
			}
			return 1000;
		}
	}

	public class InitialWizardCompleteStage extends Stage
	{
		public InitialWizardCompleteStage()
		{
			super(5, true);
		}
	}

	public class ConfiguringStage extends Stage
	{
		private final String TAG = AtvManager.TAG+".Configuring"; 

		public ConfiguringStage()
		{
			super(6);
		}

		private void info(String format, Object... args)
		{
			if (logger != null)
				logger.info("Configuring: " + format, args);
			else
				Log.i(TAG, String.format(format,args));
		}

		@Override
		public void onEnteringStage()
		{
			super.onEnteringStage();
			// While configuring, ATV control is disabled and input injection is paused.
			// onLeavingStage restores both.
			HdmiInputManager.setDisableAtvControl(true);
			InputEventInjector.resume(false);
			atvSettingsUpdated = false;
		}
		
		@Override
		public void onLeavingStage()
		{
			super.onLeavingStage();
			HdmiInputManager.setDisableAtvControl(false);
			InputEventInjector.resume(true);
		}
		
		boolean atvSettingsUpdated = false;

		@Override
		public int run()
		{
			boolean adbConfigured = atvState.getAdbConfigured();
			boolean configureAdb = false;
			boolean enableAdb = false;
			long adbPortStateTime;

			if (adbConfigured)
			{
				/*
				 * ADB should be available since it is already configured.
				 */
				synchronized (adbPort)
				{
					// Losing the adb port for over 1000 ms drops the configured flag, which forces
					// both reconfiguration and a settings update.
					if (adbPort.getState() != 0 && adbPort.getStateDuration() > 1000)
					{
						info("adb port was lost for a %s", timeToString(adbPort.getStateDuration()));
						atvState.setAdbConfigured(false);
						atvSettingsUpdated = false;
						adbConfigured = false;
					}
				}
				if (adbConfigured)
				{
					if (!atvSettingsUpdated)
					{
						info("adb is enabled: update atv settings");
						runUpdateAtvSettings();
						atvSettingsUpdated = true;
					}
				}
			}

			// The ready state is recomputed from its previous value on every pass.
			atvBoardReadyState.setValue(getAtvBoardReadyState(atvBoardReadyState.getValue()));
			// Configuration ends only when adb is configured and the board reports ready.
			if (adbConfigured && isAtvBoardReadyState(atvBoardReadyState))
			{
				info("configuration complete");
				setStateInternal(0);
				return 0;
			}

			synchronized (wizardCompletePort)
			{
				if (wizardCompletePort.getState() != 0)
				{
					// A wizard complete port that stays bad for over 2000 ms sends the manager
					// back to state 2.
					if (wizardCompletePort.getStateDuration() > 2000)
					{
						info ("wizard complete port is inactive for %s ...",
								timeToString(wizardCompletePort.getStateDuration()));
						setStateInternal(2);
						return 0;
					}
					return 1000;
				}
				adbPortStateTime = wizardCompletePort.getStateTime();
			}

			// This quick check avoids taking the lock. The state is read again under the lock
			// because it may change in between.
			if (adbPort.getState() == 0)
			{
				synchronized (adbPort)
				{
					if (adbPort.getState() == 0)
					{
						if (!atvState.getAdbEnabled())
						{
							/* adb has been enabled */
							info("adb was enabled: configure");
							atvState.setAdbEnabled(true);
							atvState.setAdbConfigured(false);
							atvSettingsUpdated = false;
							configureAdb = true;
						}
						else if (!atvState.getAdbConfigured())
						{
							info("adb is enabled: configure");
							configureAdb = true;
						}
					}
				}

				/*
				 * Run outside the synchronized (adbPort) section.
				 */
				if (configureAdb)
				{
					runConfigureAdb();
					// Settings count as updated only if configuration marked adb configured.
					// Otherwise they are sent again on a later pass.
					atvSettingsUpdated = atvState.getAdbConfigured();
					return 1000;
				}

				/*
				 * ADB is OK but other ATV ports not responding
				 * or not working properly.
				 */
				long now = SystemClock.uptimeMillis();

				/*
				 * Input
				 */
				if ((atvBoardReadyState.getValue() & 1) == 0)
				{
					boolean checkInputHelper = false;
					boolean forceRestart = false;

					// A check time of zero means the helper has never been checked in this
					// manager, so it is always checked once.
					if (lastInputHelperCheckTime != 0)
					{
						// A restart is forced 8000 ms after the last (re)start, or 8000 ms after
						// the last check. A plain recheck happens after 2000 ms.
						if (lastInputHelperStartTime > 0 && (now - lastInputHelperStartTime) > INPUT_HELPER_RESTART_TIMEOUT_MS)
						{
							info("input helper does not respond for %s since it was (re)started", msToString(now-lastInputHelperStartTime));
							forceRestart = true;
							checkInputHelper = true;
						}
						else if (lastInputHelperCheckTime > 0 && (now - lastInputHelperCheckTime) > INPUT_HELPER_RESTART_TIMEOUT_MS)
						{
							info("input helper does not respond for %s since last check", msToString(now-lastInputHelperStartTime));
							forceRestart = true;
							checkInputHelper = true;
						}
						else if ((now - lastInputHelperCheckTime) > INPUT_HELPER_CHECK_TIMEOUT_MS)
						{
							info("input helper does not respond for %s since last check", msToString(now-lastInputHelperCheckTime));
							checkInputHelper = true;
						}
					}
					else
					{
						info("check input helper consistency");
						checkInputHelper = true;
					}
					if (checkInputHelper || forceRestart)
					{
						int state;
	
						if (checkInputHelper)
							info("going to check input helper consistency");
						if (forceRestart)
							info("going to force (re)start input helper");

						state = checkInputHelper();
						if (state < 0)
						{
							info("cannot check input helper");
							return 1000;
						}
						// The check time only advances after a successful check. A negative result
						// leaves it unchanged, so the next pass checks again.
						lastInputHelperCheckTime = SystemClock.uptimeMillis();
	
						if (forceRestart)
						{
							/* Bit 8 lets the helper be restarted without a version check. */
							if ((state & 8) > 0)
								info("input helper will be forcly restarted");
							// Clearing bit 8 also forces an update. A fully consistent result of
							// 15 becomes 7, which no longer equals 15, so runUpdateInputHelper is
							// run.
							state &= ~8;
						}
	
						if (state != 15)
						{
							int err;
							// The ext-host listener is detached while the helper is updated and
							// reattached afterwards, even when the update fails.
							ExtHostEventDispatcher.setListener(null);
							err = runUpdateInputHelper(state);
							info("refresh input version sensor");
							inputHelperVersionSensor.updateSoon();
							ExtHostEventDispatcher.setListener(newExtHostEventDispatcherListener());
							if (err < 0)
							{
								info("cannot update input helper");
								return 1000;
							}
							lastInputHelperStartTime = SystemClock.uptimeMillis();
							return 1000;
						}
					}
				}
				/*
				 * ATV helper
				 */
				if ((atvBoardReadyState.getValue() & 2) == 0)
				{
					boolean checkAtvHelper = false;
					boolean forceRestart = false;

					if (lastAtvHelperCheckTime != 0)
					{
						if (lastAtvHelperStartTime > 0 && now - lastAtvHelperStartTime > ATV_HELPER_RESTART_TIMEOUT_MS)
						{
							info("atv helper does not connected for %s since it was started or start checked",
									msToString(now-lastAtvHelperStartTime));
							forceRestart = true;
							checkAtvHelper = true;
						}
						else if (lastAtvHelperCheckTime > 0 && now - lastAtvHelperCheckTime > ATV_HELPER_RESTART_TIMEOUT_MS)
						{
							info("atv helper does not connected for %s since it was started", msToString(now-lastAtvHelperCheckTime));
							forceRestart = true;
							checkAtvHelper = true;
						}
						else if (now - lastAtvHelperCheckTime > ATV_HELPER_CHECK_TIMEOUT_MS)
						{
							info("atv helper does not connected for %s since last check", msToString(now-lastAtvHelperCheckTime));
							checkAtvHelper = true;
						}
					}
					else
					{
						info("check atv helper consistency");
						checkAtvHelper = true;
					}
					
					/*
					 * Any ATV port in fine state 102 while board state bit 1 is set is reported as blocked.
					 */
					if ((atvHelperPort.getFineState() == 102
						|| bootPort.getFineState() == 102
						|| wizardCompletePort.getFineState() == 102) && (atvBoardReadyState.getValue() & 1) != 0)
					{
						info("atv ports blocked, probably by VPN");
						setErrorInternal("error_atv_ports_blocked");
						return 0;
					}
					
					if (checkAtvHelper || forceRestart)
					{
						if (checkAtvHelper)
							info("going to check atv consistency");
						if (forceRestart)
							info("going to start atv helper");
						lastAtvHelperCheckTime = SystemClock.uptimeMillis();
						// Seeding the start time from the first check makes the 8000 ms restart
						// timeout count from then, even if the helper was never started here.
						if (lastAtvHelperStartTime == 0)
							lastAtvHelperStartTime = lastAtvHelperCheckTime;
						int state = checkAtvHelper();
						if (state < 0)
						{
							info("cannot check atv helper");
							return 1000;
						}
						lastAtvHelperCheckTime = SystemClock.uptimeMillis();
						if (forceRestart)
						{
							if ((state & 8) > 0)
								info("atv helper will be forcly started");
							// Same rule as for the input helper. A consistent result of 13 becomes
							// 5, so runUpdateAtvHelper runs whenever a restart is forced.
							state &= ~8;
						}

						if (state != 13)
						{
							int err;
							if ((err = runUpdateAtvHelper(state)) < 0)
							{
								info("cannot update atv helper");
								return 1000;
							}
							// After a successful update both timers restart, so the next check
							// waits 4000 ms and the next forced restart waits 8000 ms.
							lastAtvHelperCheckTime = lastAtvHelperStartTime = SystemClock.uptimeMillis();
							synchronized (atvHelperPort)
							{
								atvHelperPort.updateSoon();
								/*
								 * Let boot/wizard port be updated right after atv-helper port.
								 */
								checkFastSensorsLater(0);
							}
							return 1000;
						}
					}
				}
				return 1000;
			}

			synchronized (adbPort)
			{
				if (adbPort.getState() != 0)
				{
					String why;

					if (lastAdbEnableTime != 0)
					{
						// Inactivity is measured from the last enable if there was one. Otherwise
						// it is measured from the time the wizard complete port entered its
						// current state.
						adbPortStateTime = lastAdbEnableTime;
						why = "last enable";
					}
					else
					{
						why = "wizard complete port seen";
					}
					// An adb port already marked enabled gets 5000 ms before adb is re-enabled.
					// Otherwise it gets 2000 ms, counted from adbPortStateTime.
					if (adbPort.getStateDuration(adbPortStateTime) > (atvState.getAdbEnabled() ? 5000 : 2000))
					{
						info("adb port is inactive for %s since %s, enabling adb ...",
								timeToString(adbPort.getStateDuration(adbPortStateTime)), why);
						atvState.setAdbEnabled(false);
						atvState.setAdbConfigured(false);
						atvSettingsUpdated = false;
						enableAdb = true;
					}
				}
			}

			if (enableAdb)
			{
				runEnableAdbByIr();
			}
			return 1000;
		}
	}
}
