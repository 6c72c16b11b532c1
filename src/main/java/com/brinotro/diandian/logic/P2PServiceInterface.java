/*
 * Defines the binder contract for P2PService, written in the shape of an AIDL-generated interface.
 * Stub is the service side: asInterface returns the local object when the caller shares the
 * process and otherwise wraps the binder in Proxy. Proxy writes the interface token, a transaction
 * code and the arguments into a Parcel; Stub.onTransact checks the token, reads the arguments in
 * the same order, calls the implementation and writes the reply. The descriptor string and the
 * four TRANSACTION codes must be identical on both sides.
 */
package com.brinotro.diandian.logic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * 点点应用程序的云服务接口
 */
@SuppressWarnings("all")
public interface P2PServiceInterface extends IInterface {
	
	/**
	 * 接收点餐终端通知，向服务器转发
	 * @param type 通知类型
	 * @param tableName 桌台名称
	 * @param itemName 项目名称
	 * @param message 转发的信息
	 * @return 是否已开始转发
	 */
	public boolean pushMessage(byte type, String tableName,
		String itemName, String message) throws RemoteException;
	
	/**
	 * 返回服务是否正在运行状态
	 */
	public boolean isRunning() throws RemoteException;
	
	/**
	 * 返回电话来电呼叫列表
	 */
	public List<CallRecord> getCallLog() throws RemoteException;
	
	/**
	 * 返回是否当前电话处于通话状态
	 */
	public boolean isInCall() throws RemoteException;
	
	/**
	 * binder的实现类
	 */	
	public static abstract class Stub extends Binder implements P2PServiceInterface {
		/**
		 * Registering under the descriptor lets queryLocalInterface find this object, so
		 * in-process callers skip Parcel marshalling.
		 */
		public Stub() {
			// 注册本地接口
			attachInterface(this, "com.brinotro.diandian.bll.IP2PService");
		}
		
		// 将IBinder转换为接口对象，跨进程时返回代理
		public static P2PServiceInterface asInterface(IBinder obj) {
			// A null binder gives a null interface rather than a proxy.
			if (obj == null) {
				return null;
			}
			IInterface iin = (IInterface)
				obj.queryLocalInterface("com.brinotro.diandian.bll.IP2PService");
			if (iin != null && iin instanceof P2PServiceInterface) {
				return (P2PServiceInterface)iin;
			}
			// Any other binder, such as one from another process, is wrapped so that each call
			// becomes a transact.
			return new P2PServiceInterface.Stub.Proxy(obj);
		}
		
		// 在当前进程绑定快速的实现
		public IBinder asBinder() {
			return this;
		}
		
		// 按请求码分发调用
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the system's descriptor query with the same string used for the token
			// checks.
			case INTERFACE_TRANSACTION:
				reply.writeString("com.brinotro.diandian.bll.IP2PService");
				return true;
			case TRANSACTION_isRunning:
				// enforceInterface rejects a Parcel whose token does not match this descriptor.
				data.enforceInterface("com.brinotro.diandian.bll.IP2PService");
				boolean isRunning = this.isRunning();
				// The no-exception marker must come before the result, because Proxy calls
				// readException before reading the value.
				reply.writeNoException();
				// Booleans travel as ints, 1 or 0; Proxy treats any nonzero value as true.
				reply.writeInt(isRunning ? 1 : 0);
				return true;
			case TRANSACTION_pushMessage:
				data.enforceInterface("com.brinotro.diandian.bll.IP2PService");
				// Arguments are read as byte, tableName, itemName, message, the same order
				// Proxy.pushMessage writes them.
				boolean notified = this.pushMessage(data.readByte(),
					data.readString(), data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt(notified ? 1 : 0);
				return true;
			case TRANSACTION_getCallLog:
				data.enforceInterface("com.brinotro.diandian.bll.IP2PService");
				List<CallRecord> callLog = this.getCallLog();
				reply.writeNoException();
				// Each record is written with CallRecord.writeToParcel; Proxy rebuilds them
				// through CallRecord.CREATOR.
				reply.writeTypedList(callLog);
				return true;
			case TRANSACTION_isInCall:
				data.enforceInterface("com.brinotro.diandian.bll.IP2PService");
				boolean inCall = this.isInCall();
				reply.writeNoException();
				reply.writeInt(inCall ? 1 : 0);
				return true;
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		// 跨进程调用的代理类
		private static final class Proxy implements P2PServiceInterface {
			private IBinder mRemote;
			Proxy(IBinder remote) {
				mRemote = remote;
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			@Override
			public boolean isRunning() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean retValue = false;
				try {
					data.writeInterfaceToken("com.brinotro.diandian.bll.IP2PService");
					// Flags 0 makes the call synchronous, so reply is filled when transact
					// returns.
					mRemote.transact(TRANSACTION_isRunning, data, reply, 0);
					// Rethrows an exception that the remote side reported instead of a result.
					reply.readException();
					retValue = reply.readInt() != 0;
				} finally {
					// Recycling in finally returns both pooled parcels even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
				return retValue;
			}
			
			@Override
			public boolean pushMessage(byte type, String tableName,
					String itemName, String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean retValue = false;
				try {
					data.writeInterfaceToken("com.brinotro.diandian.bll.IP2PService");
					data.writeByte(type);
					data.writeString(tableName);
					data.writeString(itemName);
					data.writeString(message);
				    mRemote.transact(TRANSACTION_pushMessage, data, reply, 0);
					reply.readException();
					retValue = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return retValue;
			}
			
			@Override
			public List<CallRecord> getCallLog() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<CallRecord> callLog = null;
				try {
					data.writeInterfaceToken("com.brinotro.diandian.bll.IP2PService");
					mRemote.transact(TRANSACTION_getCallLog, data, reply, 0);
					reply.readException();
					// Builds a new list in this process, so the caller never holds the service's
					// own list.
					callLog = reply.createTypedArrayList(CallRecord.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return callLog;
			}
			
			@Override
			public boolean isInCall() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean retValue = false;
				try {
					data.writeInterfaceToken("com.brinotro.diandian.bll.IP2PService");
					mRemote.transact(TRANSACTION_isInCall, data, reply, 0);
					reply.readException();
					retValue = reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
				return retValue;
			}
			
		}
		
		/**
		 * Codes are FIRST_CALL_TRANSACTION plus 0 to 3; Proxy and onTransact must use the same
		 * numbers.
		 */
		static final int TRANSACTION_isRunning = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_pushMessage = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getCallLog = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_isInCall = IBinder.FIRST_CALL_TRANSACTION + 3;
	}
	
}
