/*
 * Serves as the binder endpoint returned from onBindImpl, taking requests from client processes
 * over IMultiProcessServer and calling back into them over IMultiProcessClient. Each request
 * Bundle carries an int FLAG that MultiProcessServiceImpl routes to one of the synchronized
 * service methods. Many of those methods pass appid or APP_CLASS on to the AppActivityMgr obtained
 * in onCreateImpl. Starting a session records the client's binder in mRunningAppBinders, keyed by
 * class, and registers the client in mRemoteCallbackList. sendMessage2Client looks up that binder
 * by class and finds the matching callback to deliver a Bundle. Entries are dropped by the
 * end-session methods, by remove4RunningAppBinders, or in onCallbackDied when a client process
 * dies.
 */
package io.dcloud.multiprocess.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;
import io.src.dcloud.adapter.DCloudBaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MultiProcessService extends DCloudBaseService {
   /**
    * Obtained in onCreateImpl, which also hands this service to it through setMessengerService;
    * both are undone in onDestroyImpl.
    */
   private AppActivityMgr mAppActivityMgr;
   private MultiProcessService.MultiProcessServiceImpl mMultiProcessServiceImpl = null;
   /**
    * Maps an app class to the binder of the client that opened its session; a synchronized map
    * because onCallbackDied reads and removes entries without holding the service's lock.
    */
   private Map<Class, IBinder> mRunningAppBinders = Collections.synchronizedMap(new HashMap());
   /**
    * Registered client callbacks; the RemoteCallbackListExt subclass also prunes
    * mRunningAppBinders when a client process dies.
    */
   private RemoteCallbackList<IMultiProcessClient> mRemoteCallbackList = new MultiProcessService.RemoteCallbackListExt();

   /**
    * Supplies the reply for startSessionAndRunClass; it returns null, so FLAG 10005 gets a null
    * reply.
    */
   private Bundle checkBeforeBindServiceMessage(Class appClass) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.checkBeforeBindServiceMessage()");
      return null;
   }

   public synchronized void remove4RunningAppBinders(Class appClass) {
      Logger.d("multi_process", "MultiProcessService.remove4RunningAppBinders()");
      // Only a class that still had a binder goes on to the callback search; otherwise nothing is
      // unregistered.
      IBinder binder = this.mRunningAppBinders.remove(appClass);
      if(binder != null) {
         int count = this.mRemoteCallbackList.beginBroadcast();
         IMultiProcessClient client = null;

         // find the registered client that owns the removed binder
         for(int i = 0; i < count; ++i) {
            IMultiProcessClient candidate = this.mRemoteCallbackList.getBroadcastItem(i);
            if(binder == candidate.asBinder()) {
               client = candidate;
               break;
            }
         }

         // Ends the broadcast before unregistering; starting another broadcast without this call
         // would throw IllegalStateException.
         this.mRemoteCallbackList.finishBroadcast();
         if(client != null) {
            this.mRemoteCallbackList.unregister(client);
         }
      }

   }

   @Override
   public IBinder onBindImpl(Intent intent) {
      Logger.d("multi_process", "MultiProcessService.onBindImpl().Process.myPid()=" + android.os.Process.myPid());
      Logger.d("multi_process", "MultiProcessService.onBindImpl()");
      Logger.d("multi_process", "MultiProcessService.onBindImpl().packageName=" + this.getPackageName());
      // The Stub is built on the first bind and reused for later binds until onDestroyImpl clears
      // it.
      if(this.mMultiProcessServiceImpl == null) {
         this.mMultiProcessServiceImpl = new MultiProcessService.MultiProcessServiceImpl();
      }

      return this.mMultiProcessServiceImpl;
   }

   @Override
   public void onCreateImpl() {
      Logger.d("multi_process", "MultiProcessService.onCreateImpl().Process.myPid()=" + android.os.Process.myPid());
      Logger.d("multi_process", "MultiProcessService.onCreateImpl()");
      super.onCreateImpl();
      this.mAppActivityMgr = AppActivityMgr.getInstance(this.getApplicationContext());
      this.mAppActivityMgr.setMessengerService(this);
   }

   @Override
   public void onDestroyImpl() {
      Logger.d("multi_process", "MultiProcessService.onDestroyImpl()");
      // kill() unregisters every callback and makes later register calls fail.
      this.mRemoteCallbackList.kill();
      this.mRunningAppBinders.clear();
      this.mRunningAppBinders = null;
      this.mAppActivityMgr.setMessengerService(null);
      this.mAppActivityMgr = null;
      this.mMultiProcessServiceImpl = null;
      super.onDestroyImpl();
   }

   /**
    * Reads appid and APP_CLASS; the single appid is wrapped in a one-element array for
    * addClass2Running. A null or empty bundle does nothing.
    */
   public synchronized void runClass(Bundle bundle) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.runClass()");
      if(bundle != null && !bundle.isEmpty()) {
         String appid = bundle.getString("appid");
         Class appClass = (Class)bundle.getSerializable("APP_CLASS");
         this.mAppActivityMgr.addClass2Running(new String[]{appid}, appClass);
      }

   }

   public synchronized int sendMessage2Client(Class appClass, Bundle bundle) {
      Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--1");
      // With no session for appClass the binder is null, so no callback matches and the method
      // returns 0.
      IBinder binder = this.mRunningAppBinders.get(appClass);
      int count = this.mRemoteCallbackList.beginBroadcast();
      IMultiProcessClient client = null;

      for(int i = 0; i < count; ++i) {
         if(binder == this.mRemoteCallbackList.getBroadcastItem(i).asBinder()) {
            client = this.mRemoteCallbackList.getBroadcastItem(i);
            break;
         }
      }

      this.mRemoteCallbackList.finishBroadcast();
      Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--2");
      if(client != null) {
         Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--3");
         // A client whose binder is no longer alive is not called, and the method falls through to
         // return 0.
         if(client.asBinder().isBinderAlive()) {
            Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--4");

            try {
               Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--5");
               // Returns the client's own int; if the call throws, the exception is logged and the
               // result is also 0.
               return client.onServerSendData2Client(bundle);
            } catch (Exception e) {
               Logger.d("multi_process", "MultiProcessService.sendMessage2Client().e=" + e.getMessage());
               e.printStackTrace();
            }
         }
      }

      Logger.d("multi_process", "MultiProcessService.sendMessage2Client()--6");
      return 0;
   }

   public synchronized int startAppByMain(Bundle bundle) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.startAppByMain()");
      if(bundle != null && !bundle.isEmpty()) {
         // Reads the Parcelable stored under key intent; the method answers 0 in every case.
         Intent intent = bundle.getParcelable("intent");
         this.mAppActivityMgr.startAppByMain(intent);
      }

      return 0;
   }

   public synchronized void startSession(Bundle bundle, IMultiProcessClient client) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.startSession()");
      if(bundle != null && !bundle.isEmpty()) {
         Class appClass = (Class)bundle.getSerializable("APP_CLASS");
         // Both a class and a client are needed; a bundle without APP_CLASS registers nothing.
         if(appClass != null && client != null) {
            // A second session for the same class replaces the earlier binder in the map.
            this.mRunningAppBinders.put(appClass, client.asBinder());
            this.mRemoteCallbackList.register(client);
         }

      }
   }

   public synchronized Bundle startSessionAndRunClass(Bundle bundle, IMultiProcessClient client) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.startSessionAndRunClass()");
      Bundle result;
      if(bundle != null && !bundle.isEmpty()) {
         Class appClass = (Class)bundle.getSerializable("APP_CLASS");
         // APP_IDS is an array here, unlike the single appid in runClass.
         String[] appIds = bundle.getStringArray("APP_IDS");
         // The class is still added to running with APP_IDS when no client is given; only the
         // session record needs the client.
         if(client != null) {
            this.mRunningAppBinders.put(appClass, client.asBinder());
            this.mRemoteCallbackList.register(client);
         }

         this.mAppActivityMgr.addClass2Running(appIds, appClass);
         result = this.checkBeforeBindServiceMessage(appClass);
      } else {
         result = null;
      }

      return result;
   }

   public synchronized void stopRunClass(Bundle bundle) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.stopRunClass()");
      if(bundle != null && !bundle.isEmpty()) {
         Class appClass = (Class)bundle.getSerializable("APP_CLASS");
         this.mAppActivityMgr.removeClass4Running(appClass);
      }

   }

   public synchronized void stopRunClassByApp(Bundle bundle) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.stopRunClassByApp()");
      if(bundle != null && !bundle.isEmpty()) {
         String appid = bundle.getString("appid");
         this.mAppActivityMgr.removeClass4RunningByApp(appid);
      }

   }

   public synchronized Class getAvailableClass(Bundle bundle) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.getAvailableClass()");
      Class availableClass = null;
      if(bundle != null && !bundle.isEmpty()) {
         availableClass = this.mAppActivityMgr.getAvailableClass(bundle.getString("appid"));
      }

      return availableClass;
   }

   public synchronized void moveClass2StackTop(Bundle bundle) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.moveClass2StackTop()");
      if(bundle != null && !bundle.isEmpty()) {
         // Passes the appid to getClass4RunningAppActivities and discards what it returns.
         this.mAppActivityMgr.getClass4RunningAppActivities(bundle.getString("appid"));
      }

   }

   /**
    * Reverses startSession: drops the class's binder, unregisters the client, then passes
    * APP_CLASS to removeClass4Running.
    */
   public synchronized void endSession(Bundle bundle, IMultiProcessClient client) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.endSession()");
      if(bundle != null && !bundle.isEmpty()) {
         Class appClass = (Class)bundle.getSerializable("APP_CLASS");
         if(appClass != null) {
            this.mRunningAppBinders.remove(appClass);
         }

         if(client != null) {
            this.mRemoteCallbackList.unregister(client);
         }

         this.mAppActivityMgr.removeClass4Running(appClass);
      }

   }

   /**
    * Takes the same steps as endSession; FLAG 1006 reaches this method, while FLAG 1001 reaches
    * endSession.
    */
   public synchronized void endSessionAndStopClass(Bundle bundle, IMultiProcessClient client) {
      Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.endSessionAndStopClass()");
      if(bundle != null && !bundle.isEmpty()) {
         Class appClass = (Class)bundle.getSerializable("APP_CLASS");
         if(appClass != null) {
            this.mRunningAppBinders.remove(appClass);
         }

         if(client != null) {
            this.mRemoteCallbackList.unregister(client);
         }

         this.mAppActivityMgr.removeClass4Running(appClass);
      }

   }

   /**
    * Binder object handed to binding clients; each call runs on a binder thread and delegates to
    * the outer service's synchronized methods, which take turns on the service's lock.
    */
   public class MultiProcessServiceImpl extends IMultiProcessServer.Stub {
      @Override
      public Bundle onClientSendData2Server(Bundle bundle, IMultiProcessClient client) throws RemoteException {
         Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server()");
         Bundle result;
         // A null or empty request gets a null reply; otherwise the reply starts as an empty
         // Bundle that only some FLAG values fill.
         if(bundle != null && !bundle.isEmpty()) {
            result = new Bundle();
            Class availableClass;
            // A missing FLAG reads as 0, matches no case and returns the empty Bundle. Example:
            // FLAG 1007 with an appid returns FLAG 1007 plus APP_CLASS from getAvailableClass;
            // FLAG 10005 replaces the reply with startSessionAndRunClass's result.
            switch(bundle.getInt("FLAG")) {
            case 1000:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION");
               MultiProcessService.this.startSession(bundle, client);
               break;
            case 1001:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION");
               MultiProcessService.this.endSession(bundle, client);
               break;
            case 1003:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS");
               MultiProcessService.this.stopRunClass(bundle);
               break;
            case 1004:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_STOP_RUN_CLASS_BY_APP");
               MultiProcessService.this.stopRunClassByApp(bundle);
               break;
            // Placing default among the cases has no effect because it and each case before the
            // last end in break.
            default:
               break;
            case 1006:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_END_SESSION_AND_STOP_RUN_CLASS");
               MultiProcessService.this.endSessionAndStopClass(bundle, client);
               break;
            case 1007:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_GET_AVAILABLE_CLASS");
               availableClass = MultiProcessService.this.getAvailableClass(bundle);
               result.putInt("FLAG", 1007);
               result.putSerializable("APP_CLASS", availableClass);
               break;
            case 1010:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_MOVE_CLASS_2_STACK_TOP");
               MultiProcessService.this.moveClass2StackTop(bundle);
               break;
            case 1008:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_APP_BY_MAIN");
               MultiProcessService.this.startAppByMain(bundle);
               break;
            case 1012:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_GET_SDK_SHORT_CUT_ACTIVITY_NAME");
               // Returns the static ShortCutUtil.activityNameSDK under the same key.
               result.putString("activityNameSDK", ShortCutUtil.activityNameSDK);
               break;
            case 1014:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_CLOSESTREAMAPPMAINACTIVITY");
               // Asks PlatformUtil.invokeMethod for closeSplashPage with one boolean argument,
               // false, on the named class; the reply stays empty.
               PlatformUtil.invokeMethod("io.dcloud.appstream.StreamAppMainActivity", "closeSplashPage", null, new Class[]{Boolean.TYPE}, new Object[]{Boolean.valueOf(false)});
               break;
            case 10002:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_RUN_CLASS");
               MultiProcessService.this.runClass(bundle);
               break;
            case 10005:
               Logger.d("multi_process", "MultiProcessService.MultiProcessServiceImpl.onClientSendData2Server().MSG_FROM_CLIENT_START_SESSION_AND_RUN_CLASS");
               result = MultiProcessService.this.startSessionAndRunClass(bundle, client);
            }
         } else {
            result = null;
         }

         return result;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         return super.onTransact(code, data, reply, flags);
      }
   }

   /**
    * Subclass used so the service learns when a registered client's process dies.
    */
   class RemoteCallbackListExt<E extends IInterface> extends RemoteCallbackList {
      @Override
      public void onCallbackDied(IInterface callback) {
         Logger.d("multi_process", "MultiProcessService.RemoteCallbackListExt.onCallbackDied()");
         // By the time this runs, RemoteCallbackList has already dropped the dead callback; what
         // remains is the map entry and the running class.
         super.onCallbackDied(callback);
         // a copy of the keys (taken under the map's lock): other binder threads start and end sessions meanwhile
         Iterator<Class> iterator = new ArrayList<Class>(MultiProcessService.this.mRunningAppBinders.keySet()).iterator();

         while(iterator.hasNext()) {
            Class appClass = iterator.next();
            // Compares binders by identity; the break means only the first class mapped to the
            // dead binder is removed.
            if(callback.asBinder() == MultiProcessService.this.mRunningAppBinders.get(appClass)) {
               MultiProcessService.this.mRunningAppBinders.remove(appClass);
               MultiProcessService.this.mAppActivityMgr.removeClass4Running(appClass);
               break;
            }
         }

      }

      @Override
      public boolean unregister(IInterface callback) {
         Logger.d("multi_process", "MultiProcessService.RemoteCallbackListExt.unregister()");
         return super.unregister(callback);
      }
   }
}
