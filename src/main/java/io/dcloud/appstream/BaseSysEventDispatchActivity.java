/*
 * Activity that keeps listeners grouped by system event type and dispatches each event to the
 * listeners registered for it. The map is created on the first registration and is cleared and
 * dropped in onDestroy. After that, dispatch returns false until something registers again.
 */
package io.dcloud.appstream;

import io.dcloud.common.DHInterface.ISysEventDispatch;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.src.dcloud.adapter.DCloudBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseSysEventDispatchActivity extends DCloudBaseActivity  implements ISysEventDispatch  {
	
	/**
	 * Null until the first registration and again after onDestroy. An empty list is never left in
	 * it.
	 */
	private HashMap<ISysEventListener.SysEventType,ArrayList<ISysEventListener>> mSysEventListenerSet = null;
	public boolean  callSysEventListener(ISysEventListener.SysEventType sysEventType, Object arg){
		boolean ret = false;
		if(mSysEventListenerSet == null){
			return ret;
		}
		ArrayList<ISysEventListener> eventListener = mSysEventListenerSet.get(sysEventType);
		if(eventListener != null){
			// Walks the list from newest to oldest and calls every listener, even after one
			// returns true, ORing their results. Because it walks backwards, a listener that
			// unregisters itself during its callback does not make the loop skip the next
			// listener.
			for( int i=eventListener.size()-1;i>=0;i--){
				ret |= eventListener.get(i).onExecute(sysEventType, arg);
			}
		}
		return ret;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mSysEventListenerSet != null){
			mSysEventListenerSet.clear();
		}
		mSysEventListenerSet = null;
	}
	
	public void registerSysEventListener(ISysEventListener listener,ISysEventListener.SysEventType actived){
		if(mSysEventListenerSet == null){
			// Initial capacity 1; the map grows as more event types are registered.
			mSysEventListenerSet = new HashMap<ISysEventListener.SysEventType, ArrayList<ISysEventListener>>(1);
		}
		ArrayList<ISysEventListener> eventListener = mSysEventListenerSet.get(actived);
		if(eventListener == null){
			eventListener = new ArrayList<ISysEventListener>();
			mSysEventListenerSet.put(actived, eventListener);
		}
		// Duplicates are not checked, so a listener added twice for one type is called twice per
		// event.
		eventListener.add(listener);
	}
	
	public void unRegisterSysEventListener(ISysEventListener listener,ISysEventListener.SysEventType actived){
		if(mSysEventListenerSet == null){
			return;
		}
		ArrayList<ISysEventListener> eventListener = mSysEventListenerSet.get(actived);
		if(eventListener != null){
			// Removes only the first matching entry. Once the list is empty it is taken out of the
			// map, so the map keeps no empty lists.
			eventListener.remove(listener);
			if(eventListener.isEmpty()){
				mSysEventListenerSet.remove(actived);
			}
		}
	}

}
