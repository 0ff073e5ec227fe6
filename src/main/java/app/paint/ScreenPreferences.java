/*
 * Keeps the screen resolution per LockGroup in a ContextLocal. getPreferences returns the group's
 * instance, which initialValue creates on first access. getAPI exposes it through an inner API
 * whose methods take the group lock around each read or write. Both axes start at 96, and
 * resolutionSet turns true once setScreenResolution runs.
 */
package app.paint;

import app.binary.ContextLocal;
import app.binary.LockGroup;
import app.binary.PreferenceBase;

public class ScreenPreferences extends PreferenceBase
{

	/**
	 * Private, so instances come only from the ContextLocal's initialValue.
	 */
	private ScreenPreferences(LockGroup group)
	{
		super(group);
		this.resolutionX = 96;
		resolutionSet = false;
	}

	public static ScreenPreferences getPreferences(LockGroup group)
	{
		return (ScreenPreferences)threadPreferences.get(group);
	}

	public int getScreenResolutionX()
	{
		return resolutionX;
	}

	public int getScreenResolutionY()
	{
		return resolutionY;
	}

	public void setScreenResolution(int x, int y)
	{
		this.resolutionX = x;
		this.resolutionY = y;
		resolutionSet = true;
	}

	/**
	 * Created on first call, and the same wrapper is returned afterwards.
	 */
	public ScreenResolution getAPI()
	{
		if (api == null)
		{
			api = new API();
		}

		return api;
	}

	private class API extends PreferenceBase.API implements ScreenResolution
	{
		private final ScreenPreferences owner;

		private ScreenPreferences owner()
		{
			return owner;
		}

		public int getScreenResolutionX()
		{
			// The lock is held only around the delegated call and released before returning.
			getLock();
			int result = owner().getScreenResolutionX();
			releaseLock();

			return result;
		}

		public int getScreenResolutionY()
		{
			getLock();
			int result = owner().getScreenResolutionY();
			releaseLock();

			return result;
		}

		public void setScreenResolution(int x, int y)
		{
			getLock();
			owner().setScreenResolution(x, y);
			releaseLock();
		}

		private API()
		{
			super();
			owner = ScreenPreferences.this;
		}

	}

	private int resolutionX;

	private int resolutionY = 96;

	/**
	 * Turns true only when setScreenResolution is called.
	 */
	private boolean resolutionSet;

	private API api;

	private static ContextLocal threadPreferences = new ContextLocal()
	{
		protected Object initialValue(LockGroup group)
		{
			return new ScreenPreferences(group);
		}
	};

}
