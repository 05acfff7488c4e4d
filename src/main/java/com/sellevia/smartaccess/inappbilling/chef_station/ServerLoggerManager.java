/*
 * Serializes log posts. Each request is copied into a LogQue and appended to a shared list under
 * one lock, and a request is sent only when no other post is in flight. A worker thread takes the
 * head item and starts its server request. When that request's onPostExecute arrives, the
 * completion callback clears the worker reference and, if items remain, starts a new worker. Posts
 * therefore reach the server in arrival order, one at a time.
 */
package com.sellevia.smartaccess.inappbilling.chef_station;

import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;

import jp.chef_station.chef_station.fw.server.AbstractHttpAccessTask.ServerRequestTaskCallback;
import jp.chef_station.chef_station.server.bean.responce.LicenseDetailResponseBean;

class ServerLoggerManager {
    /**
     * Guards mQue and mThread together. Every read or write of either happens inside this lock.
     */
    final private static Object mLockObject = new Object();
    final private static ArrayList<LogQue> mQue = new ArrayList<LogQue>();
    /**
     * Stays non-null from the moment a worker starts until its request reports completion. It
     * therefore marks a post in flight, not a running thread.
     */
    private static Thread mThread = null;

    /**
     * <pre>
     * 請求発行用のリクエストをキューに追加して、キューの処理を開始します。
     * </pre>
     * 
     * @param type
     *            種別コード
     * @param userId
     *            ユーザID
     * @param pid
     *            部品ID
     * @param itemId
     *            アイテムID
     * @param seqNoEx
     *            フロー番号拡張枝番
     */
    static void postLicenseDetailRequest(Context context, String type, String userId,
            String pid, String itemId, String productId, String seqNoEx, String billingId, String seqId, String code,
            ServerRequestTaskCallback<LicenseDetailResponseBean> callback) {
        // Snapshots all arguments, so later changes to ServerLogger's static fields cannot alter a
        // queued entry.
        LogQue que = new LogQue(context, type, userId, pid, itemId, productId, seqNoEx, billingId, seqId, code, callback);

        // 1.キューに追加
        synchronized (mLockObject) {
            mQue.add(que);
        }

        // 2.サーバーリクエスト処理開始
        startQue();
    }

    /**
     * <pre>
     * サーバーリクエスト処理を開始します。
     * </pre>
     */
    private static void startQue() {
        synchronized (mLockObject) {
            // Starts a worker only when no post is in flight. Otherwise the new entry waits and is
            // picked up after the current request finishes.
            if (mThread == null) {
                mThread = new Thread(getTask());
                mThread.start();
            }
        }
    }
    
    /**
     * <pre>
     * サーバーリクエスト処理用のRunnableを返します。
     * </pre>
     * 
     * @return Task
     */
    private static Runnable getTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null) {
                    // スレッドでHandlerを使うための準備（Looperを割り当てる）
                    Looper.prepare();
                }
                
                LogQue que;
                synchronized (mLockObject) {
                    // 1.キューが空になっているか確認
                    if (mQue.size() == 0) {
                        // Clearing mThread on an empty queue lets the next post start a worker;
                        // without it, processing would never resume.
                        mThread = null;
                        return;
                    }

                    // 2.一致に処理対象を取得
                    que = mQue.get(0);

                    // 3.処理対象をキューから削除
                    mQue.remove(0);
                }

                // 4.処理
                que.execute(new LogQueCallback() {
                    @Override
                    public void onFinish() {
                        boolean isProsessNext;

                        // 5.次の処理対象がいるか確認
                        synchronized (mLockObject) {
                            // The reset happens in the same lock as the size check. A post
                            // arriving now either sees no worker and starts one, or is counted in
                            // isProsessNext.
                            mThread = null;

                            isProsessNext = mQue.size() > 0 ? true : false;
                        }

                        // 6.次の処理対象がいる場合、継続処理
                        if (isProsessNext) {
                            // startQue re-checks mThread, so a post that started its own worker in
                            // the meantime does not lead to a second one.
                            startQue();
                        }
                    }
                });
            }
        };
    }
    
    private interface LogQueCallback {
        public void onFinish();
    }

    /**
     * Immutable record of one queued post, including the client callback that receives its server
     * response.
     */
    private static class LogQue {
        final Context mContext;
        final String mType;
        final String mUserId;
        final String mPid;
        final String mItemId;
        final String mProductId;
        final String mSeqNoEx;
        final String mBillingId;
        final String mSeqId;
        final String mCode;
        final ServerRequestTaskCallback<LicenseDetailResponseBean> mCallback;

        LogQue(Context context, String type, String userId, String pid, String itemId, String productId,
                String seqNoEx, String billingId, String seqId, String code, ServerRequestTaskCallback<LicenseDetailResponseBean> callback) {
            mContext = context;
            mType = type;
            mUserId = userId;
            mPid = pid;
            mItemId = itemId;
            mProductId = productId;
            mSeqNoEx = seqNoEx;
            mBillingId = billingId;
            mSeqId = seqId;
            mCode = code;
            mCallback = callback;
        }

        /**
         * <pre>
         * サーバーリクエストを発行します。
         * </pre>
         * 
         * {@link ServerRequest#postLicenseDetailRequest}
         *
         * @param callback Queue処理完了時のコールバック
         */
        void execute(final LogQueCallback callback) {
            ServerRequest request = new ServerRequest(mContext);
            // Uses a 10000 ms timeout. The client callback runs before onFinish, so the next
            // queued post begins only after that callback returns. onFinish is reached only
            // through onPostExecute.
            request.postLicenseDetailRequest(mType, mUserId, mPid, mItemId, mProductId, mSeqNoEx, mBillingId, mSeqId, mCode, 10000, new ServerRequestTaskCallback<LicenseDetailResponseBean>() {
                
                @Override
                public void onPreExecute() {
                    mCallback.onPreExecute();
                }
                
                @Override
                public void onPostExecute(LicenseDetailResponseBean result) {
                    mCallback.onPostExecute(result);
                    callback.onFinish();
                }
                
            });
        }
    }
}
