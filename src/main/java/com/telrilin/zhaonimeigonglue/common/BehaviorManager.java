/*
 * Tracks asynchronous operations ("behaviors") by an integer seq, runs their callbacks when they
 * end, and fails them when a per-seq deadline passes. A caller takes a seq from getSequence and
 * registers it with appendBehavior, which calls onStart. It later reports the outcome through
 * endBehavior, which calls onFinished or onFailed and drops the entry. An end that arrives before
 * its append is parked in sEndStack and replayed when that seq is appended. Deadlines sit in
 * sTimeOutQueue, which a lazily started thread scans once a second, failing expired seqs with
 * errno -1.
 */
package com.telrilin.zhaonimeigonglue.common;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BehaviorManager {
	/**
	 * Created on the first append; appendBehavior refuses a seq that is already present, so each
	 * seq occurs here at most once.
	 */
	private ConcurrentLinkedQueue<Behavior> sQueue;                 //操作栈
	/**
	 * Holds seq + 1 for seqs that ended before being appended, so that seq 0 keeps a sign. A
	 * positive value means success and a negative one means failure.
	 */
	private ConcurrentLinkedQueue<Integer> sEndStack;           //返回结果栈
	/**
	 * Absolute deadlines in milliseconds; addBehaviorTimeOut updates an existing entry for a seq
	 * instead of adding a second one.
	 */
	private ConcurrentLinkedQueue<BehaviorTimeOut> sTimeOutQueue;	//超时栈
	private TimeOutCheckingThread thread;
	private long lastCheckTime = -1;
	private long checkCircle = 200000;

	/**
	 * Next value handed out by getSequence, starting at 0.
	 */
	int mSequence = 0;

	public final class Behavior {
		public static final int TYPE_LOGIN = 0;
		public static final int TYPE_DOWNLOADING = 1;	//下载
		public static final int TYPE_UPLOADING = 2;	//上传
		public static final int TYPE_JOINGROUP = 3;	//加入群组
		public static final int TYPE_UPDATE_GROUP_ALL = 4; //更新群组聊天内容
		public static final int TYPE_SEND_MSG = 5;	//发送群组聊天消息
		public static final int TYPE_SEARCH_FRIEND = 6; //查找好友
		public static final int TYPE_EXIT_GROUP_CHAT = 7; //退出群聊天
		public static final int TYPE_GET_FRIEND_DETAIL = 8; //获取用户详细资料
		public static final int TYPE_UPDATE_PERSONAL_USER_SAY = 9; //修改用户Say
		public static final int TYPE_GET_VERIFICATION_CODE = 10; //获取注册码
		public static final int TYPE_UPDATE_PERSONAL_SEX = 11;
		public static final int TYPE_UPDATE_PERSONAL_BIRTH = 12;
		public static final int TYPE_UPDATE_PERSONAL_WEIBO = 13;
		public static final int TYPE_UPDATE_PERSONAL_BLOG = 14;
		public static final int TYPE_UPDATE_PERSONAL_EMAIL = 15;
		public static final int TYPE_UPDATE_PERSONAL_NICKNAME = 16;
		public static final int TYPE_LOGOUT = 17;
		public static final int TYPE_UPLOAD_SELF_AVATAR = 18;	//注册，设置头像
		public static final int TYPE_DOWNLOAD_SELF_AVATAR = 19;
		public static final int TYPE_DOWNLOAD_FRIEND_AVATAR = 20;
		public static final int TYPE_SPECIFIC_AVATAR = 21;
		public static final int TYPE_REGISTER = 22;
		public static final int TYPE_RECOMMENDED_FRIEND = 23;
		public static final int TYPE_CLOUD_SYNC_LOGIN = 24;

		public BehaviorCallBack callback;
		public int seq;
		public int type;
		public Object[] data;

		public void setCallBack(BehaviorCallBack cb) {
			this.callback = cb;
		}
	}

	public class BehaviorTimeOut {
		public int seq;
		public long timeOut;
	}

	/**
	 * While any deadline exists it checks them once a second, so a timeout fires up to about a
	 * second late; otherwise it parks in wait() until addBehaviorTimeOut notifies it.
	 */
	public class TimeOutCheckingThread extends Thread {
		/**
		 * True only while the thread is parked in wait(); the notifier reads and clears it under
		 * this thread's monitor.
		 */
		boolean waiting = false;
		@Override
		public void run() {
			while(true) {
				try {
					if(sTimeOutQueue != null && sTimeOutQueue.size() != 0) {
						BehaviorManager.this.checkEndBehaviorTimeOut();
						Thread.sleep(1000);
					} else {
						synchronized (this) {
							// This check is repeated under the lock. An entry added before the
							// lock was taken is seen here, and an adder arriving later blocks
							// until wait() releases the lock, so no wake-up is lost.
							if(sTimeOutQueue == null || sTimeOutQueue.size() == 0) {
								waiting = true;
								this.wait();
							}
						}
					}
				} catch (InterruptedException e) {
					// keep checking
				}
			}
		}
	}

	public interface BehaviorCallBack {
		public void onStart(Behavior b);
		public void onFinished(Behavior b);
		public void onInfo(Behavior b, int info);
		public void onFailed(Behavior b, int errno);
	}

	public boolean appendBehavior(int seq, int type, Object[] data, BehaviorCallBack callback) {
		return appendBehavior(seq, type, data, callback, -1);
	}

	public boolean appendBehavior(int seq, int type, Object[] data, BehaviorCallBack callback, long timeout) {
		Behavior b = new Behavior();
		b.seq = seq;
		b.type = type;
		b.data = data;
		b.setCallBack(callback);
		return appendBehavior(b, timeout);
	}

	public boolean appendBehavior(Behavior b) {
		return appendBehavior(b, -1);
	}

	/*
	timeout:	单位s
	 */
	public synchronized boolean appendBehavior(Behavior b, long timeOut) {
		// Returns false only for a seq that is already pending, and true otherwise, even when a
		// parked end finishes the behavior at once.
		if (null == sQueue) {
			sQueue = new ConcurrentLinkedQueue<Behavior>();
		}
		for (Behavior behavior : sQueue) {
			if(behavior.seq == b.seq) {
				return false;
			}
		}

		// onStart runs before the behavior is queued, so getBehavior(b.seq) still returns null
		// inside it.
		if (null != b.callback){
			b.callback.onStart(b);
		}
		sQueue.add(b);

		boolean appendSuccess = true;
		if (null != sEndStack){
			//find behavior int endStack
			for(Integer s : sEndStack) {
				// Matches a parked end for this seq. For example, endBehavior(4, false) before the
				// append leaves -5, and |-5| == 4 + 1, so the behavior is failed with errno -1
				// right away and -5 is removed.
				if(Math.abs(s) == b.seq + 1) {
					this.endBehavior(b.seq, s > 0, -1);
					sEndStack.remove(s);
					appendSuccess = false;
					break;
				}
			}

			if(lastCheckTime < 0) {
				lastCheckTime = System.currentTimeMillis();
			}
		}

		// A behavior that a parked result already ended gets no deadline, so the checking thread
		// never ends it again.
		if(appendSuccess && timeOut > 0) {
			addBehaviorTimeOut(b.seq, timeOut);
		}

		return true;
	}

	/**
	 * Timeout is in seconds and becomes an absolute deadline in ms; 30 at time T stores T + 30000.
	 */
	private synchronized boolean addBehaviorTimeOut(int seq, long timeOut) {
		if(sTimeOutQueue == null) {
			sTimeOutQueue = new ConcurrentLinkedQueue<BehaviorTimeOut>();
		}

		for (BehaviorTimeOut b : sTimeOutQueue) {
			if(b.seq == seq) {
				b.timeOut = timeOut * 1000 + System.currentTimeMillis();
				return true;
			}
		}

		BehaviorTimeOut bt = new BehaviorTimeOut();
		bt.seq = seq;
		bt.timeOut = timeOut * 1000 + System.currentTimeMillis();
		sTimeOutQueue.add(bt);

		// Checked again under the class lock so that only one checking thread is ever created and
		// started.
		if(thread == null) {
			synchronized (TimeOutCheckingThread.class) {
				if (thread == null) {
					thread = new TimeOutCheckingThread();
					thread.start();
				}
			}
		}

		// Wakes the thread only if it is parked in wait(). The flag is read under the thread's lock,
		// which the thread holds from its empty-queue check until it waits.
		synchronized (thread) {
			if(thread.waiting == true) {
				thread.waiting = false;
				thread.notify();
			}
		}

		return true;
	}

	public synchronized boolean removeBehaviorTimeOut(int seq) {
		if(sTimeOutQueue == null || sTimeOutQueue.size() == 0)
			return false;

		boolean removed = false;

		for (BehaviorTimeOut b : sTimeOutQueue) {
			if(b.seq == seq) {
				sTimeOutQueue.remove(b);
				removed = true;
				break;
			}
		}

		return removed;
	}

	public synchronized boolean checkEndBehaviorTimeOut() {
		long now = System.currentTimeMillis();

		ArrayList<BehaviorTimeOut> removePool = new ArrayList<BehaviorTimeOut>();

		for (BehaviorTimeOut b : sTimeOutQueue) {
			if(b.timeOut <= now) {
				// removeTimeOut is false because the loop is still iterating sTimeOutQueue, and
				// expired entries are removed together afterwards. If the seq is not pending,
				// -(seq + 1) is parked, so a later append of it fails at once.
				endBehavior(b.seq, false, -1, false);
				removePool.add(b);
			}
		}

		sTimeOutQueue.removeAll(removePool);

		return true;
	}

	/**
	 * Removes the behavior and its deadline without any callback; returns false when no behavior
	 * has this seq, since ConcurrentLinkedQueue.remove(null) returns false.
	 */
	public synchronized boolean removeBehavior(int seq) {
		if (null == sQueue) {
			return false;
		}

		Behavior b = getBehavior(seq);

		removeBehaviorTimeOut(seq);
		return sQueue.remove(b);
	}

	/**
	 * Returns null before anything was appended but an empty list when nothing matches, so callers
	 * must handle both.
	 */
	public ArrayList<Behavior> findBehaviorsByType(int type) {
		if (null == sQueue) {
			return null;
		}

		ArrayList<Behavior> list = new ArrayList<Behavior>();

		for (Behavior b : sQueue) {
			if (b.type == type) {
				list.add(b);
			}
		}

		return list;
	}

	public synchronized boolean removeBehaviorByType(int type) {
		if (null == sQueue) {
			return false;
		}

		ArrayList<Behavior> list = new ArrayList<Behavior>();

		for (Behavior b : sQueue) {
			if (b.type == type) {
				list.add(b);

				removeBehaviorTimeOut(b.seq);
			}
		}

		return sQueue.removeAll(list);
	}

	public boolean endBehavior(int seq, boolean successed) {
		return this.endBehavior(seq, successed, -1);
	}

	public boolean endBehavior(int seq, boolean successed, int errno) {
		return endBehavior(seq, successed, errno, true);
	}

	/**
	 * Always returns true. Pass removeTimeOut as false only when the caller removes the deadline
	 * itself, as checkEndBehaviorTimeOut does.
	 */
	public synchronized boolean endBehavior(int seq, boolean successed, int errno, boolean removeTimeOut) {
		Behavior b = getBehavior(seq);

		if(removeTimeOut){
			removeBehaviorTimeOut(seq);
		}

		if (null != b) {
			if (null != b.callback) {
				if (successed) {
					b.callback.onFinished(b);
				} else {
					b.callback.onFailed(b, errno);
				}
			}
			// Removed after the callback, so inside onFinished or onFailed the behavior is still
			// found by getBehavior.
			sQueue.remove(b);
		} else if (null == b){
			if (null == sEndStack) {
				sEndStack = new ConcurrentLinkedQueue<Integer>();
			}

			// the sign records whether the behavior succeeded; seq + 1 keeps it for seq 0
			int value = (seq + 1) * (successed ? 1 : -1);
			sEndStack.add(value);
		}

		return true;
	}

	public Behavior getBehavior(int seq) {
		if (null == sQueue) {
			return null;
		}

		for (Behavior b : sQueue) {
			if(b.seq == seq) {
				return b;
			}
		}

		return null;
	}

	/**
	 * Fires no callbacks; mSequence keeps counting, and the checking thread stays alive and parks
	 * once it finds no deadlines.
	 */
	public void clear() {
		if(sQueue != null) {
			sQueue.clear();
		}

		if(sEndStack != null) {
			sEndStack.clear();
		}

		if(sTimeOutQueue != null) {
			sTimeOutQueue.clear();
		}
	}

	/**
	 * volatile so the double-checked creation in getInstance publishes a fully built manager.
	 */
	private static volatile BehaviorManager instance = null;

	/**
	 * Increments under the manager's lock, so concurrent callers get distinct values 0, 1, 2 and
	 * so on.
	 */
	public synchronized int getSequence() {
		return mSequence++;
	}

	public static BehaviorManager getInstance() {
		if (null == instance) {
			synchronized (BehaviorManager.class) {
				if (null == instance) {
					instance = new BehaviorManager();
				}
			}
		}

		return instance;
	}
}
