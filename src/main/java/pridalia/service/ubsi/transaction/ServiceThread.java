/*
 * Runs a background worker over the MongoDB "trans" and "branch" collections. On each pass it
 * first marks stalled transactions as timed out through ServiceEntry.doTx, then resends failed
 * compensation branches whose retry delay has passed. Each pass is at least ten seconds after the
 * previous one finished, and the loop checks exitFlag about once a second. close() ends the loop.
 * The static retry method can also be called on its own, with a null transaction collection.
 */
package pridalia.service.ubsi.transaction;

import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;

import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.GlobalLock;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Logger;
import pridalia.ubsi.consumer.Transaction;
import pridalia.ubsi.container.ServiceContext;

public class ServiceThread extends Thread {

    /**
     * Set by close() and read on each loop turn; volatile so the worker thread sees the change
     * without other synchronisation.
     */
    volatile boolean exitFlag = false;
    /**
     * True only while run() is inside its body, so close() can wait for the current pass to
     * finish.
     */
    volatile boolean runFlag = false;

    Logger logger;

    ServiceThread(ServiceContext ctx) {
        logger = ctx.getLogger();
    }

    @Override
    public void run() {
        List<DB.Transaction> txs;
        List<Document> bts;

        runFlag = true;

        MongoCollection<DB.Transaction> col_trans
                = Service.MongoDBInst.getCollection("trans", DB.Transaction.class);
        MongoCollection<Document> col_branch = Service.MongoDBInst.getCollection("branch");

        long timestamp = System.currentTimeMillis();
        while (!exitFlag) {
            long t = System.currentTimeMillis();
            // timestamp is reset after each pass, so the ten seconds count from the end of the
            // last pass, not its start.
            if (t - timestamp <= 10000) {
                // wait between checks instead of spinning
                try {
                    sleep(1000);
                } catch (Exception ex) {
                }
                continue;
            }

            try {
                // Finds open transactions (status 0, stage 0) with no activity for over ten
                // seconds; the per-transaction timeout is then checked below.
                txs = col_trans.find(
                        new Document("status", 0)
                                .append("stage", 0)
                                .append("lastTime", new Document("$lt", t - 10000L))
                ).into(new ArrayList<>());
                for (DB.Transaction tx : txs) {
                    // tx.timeout is in seconds: with timeout 30, the transaction is timed out only
                    // if lastTime is more than 30000 ms before t.
                    if (tx.lastTime >= t - tx.timeout * 1000L) continue;
                    try {
                        // A failure on one transaction is logged and the loop goes on to the next
                        // one.
                        ServiceEntry.doTx(logger, tx._id, col_trans, -2, "thread-timeout");
                    } catch (Exception ex) {
                        logger.error("thread-timeout-" + tx._id, ex);
                    }
                }

            } catch (Exception ex) {
                logger.error("thread-timeout", ex);
            }

            t = System.currentTimeMillis();
            try {
                // The query only prefilters with the shortest delay, RETRY_TIME[0]; the delay for
                // each retry count is applied in the loop below.
                bts = col_branch.find(
                        new Document("status", -1)
                                .append("retry", new Document("$lt", Service.RETRY_TIME.length))
                                .append("stageTime", new Document("$lt", t - Service.RETRY_TIME[0] * 1000))
                                .append("compensation", new Document("$ne", 0))
                ).into(new ArrayList<>());
                for (Document branch : bts) {
                    long st = branch.getLong("stageTime");
                    int count = branch.getInteger("retry");
                    // The delay grows with the attempt number: a branch with retry 2 waits
                    // RETRY_TIME[2] seconds after its stageTime before it is sent again.
                    if (count >= Service.RETRY_TIME.length || t - st < Service.RETRY_TIME[count] * 1000)
                        continue;

                    try {
                        int cps = branch.getInteger("compensation");
                        retry(col_trans, col_branch, branch, cps, logger);
                    } catch (Exception ex) {
                        logger.error("thread-retry-" + branch.getString("_id"), ex);
                    }
                }
            } catch (Exception ex) {
                logger.error("thread-retry", ex);
            }

            timestamp = System.currentTimeMillis();
            try {
                sleep(1000);
            } catch (Exception ex) {
            }
        }

        runFlag = false;
    }

    /**
     * Blocks until run() has left its loop, or a thread started but not yet in run() has ended,
     * then clears exitFlag so the thread object could be started again.
     */
    void close() {
        exitFlag = true;
        while (runFlag || isAlive()) {
            try {
                sleep(1000);
            } catch (Exception ex) {
            }
        }
        exitFlag = false;
    }


    static void retry(
            MongoCollection<DB.Transaction> col_trans,
            MongoCollection<Document> col_branch,
            Document branch,
            int cps,
            Logger logger) throws Exception {

        String txid = branch.getString("txid");
        String bid = branch.getString("_id");
        int stage = branch.getInteger("stage");
        int submit = branch.getInteger("submit");
        int retry = branch.getInteger("retry");

        // 设置全局锁
        try (GlobalLock lock = GlobalLock.lock(ServiceEntry.getLockName(txid), 60)) {
            Document doc = col_branch.find(new Document("_id", bid)).first();
            // The retry count acts as a version: if another worker already retried this branch or
            // changed its status, nothing is done.
            if (doc.getInteger("retry") != retry || doc.getInteger("status") != -1) return;

            if (col_trans == null)
                col_trans = Service.MongoDBInst.getCollection("trans", DB.Transaction.class);
            DB.Transaction tx = col_trans.find(new Document("_id", txid)).first();

            Object[] initiator = Transaction.checkInitiator(branch.getString("initiator"));
            List data = (List) Codec.toObject(branch.get("data"));
            List params = (List) data.get(1);
            Map header = (Map) data.get(0);
            // The stored header may be null; an empty map lets the "_ubsi_tx_" entry be added.
            if (header == null) header = new HashMap<>();

            Exception error = null;

            // With stage 1 and compensation mode 2, the request is sent as a fresh one with an
            // empty trid and stage 0. Otherwise it reuses the ID stored in params[0] together with
            // the branch's stage.
            if (stage == 1 && cps == 2) {
                try {
                    Transaction.ReqHeader txHeader = new Transaction.ReqHeader();
                    txHeader.trid = "";
                    txHeader.stage = 0;
                    header.put("_ubsi_tx_", txHeader);

                    // Slot 0 of the stored parameters is replaced by initiator[3] before sending.
                    params.set(0, initiator[3]);

                    Context context = Context.request((String) initiator[2], params.toArray());
                    context.setHeader(header);
                    context.setTimeout(tx.timeout);
                    // submit == 1 sends to the string and integer held in initiator[0] and
                    // initiator[1]; otherwise the call is routed normally.
                    if (submit == 1) context.direct((String) initiator[0], (Integer) initiator[1]);
                    else context.call();

                    params.set(0, context.getReqID());  // 回写请求事务ID
                } catch (Exception ex) {
                    error = ex;
                }
            } else {
                try {
                    Transaction.ReqHeader txHeader = new Transaction.ReqHeader();
                    txHeader.trid = (String) params.get(0);
                    txHeader.stage = stage;
                    header.put("_ubsi_tx_", txHeader);

                    params.set(0, initiator[3]);

                    Context context = Context.request((String) initiator[2], params.toArray());
                    context.setHeader(header);
                    context.setTimeout(tx.timeout);
                    if (submit == 1) context.direct((String) initiator[0], (Integer) initiator[1]);
                    else context.call();
                } catch (Exception ex) {
                    error = ex;
                }
            }

            try {
                // Counted before this branch is updated, so the branch itself (status -1) is
                // included. nok == 1 means it was the last unfinished branch, and on success the
                // transaction becomes status 1.
                long nok = col_branch.countDocuments(
                        new Document("txid", txid)
                                .append("status", new Document("$ne", 1))
                );
                // retry is increased whatever the outcome, so a branch that keeps failing stops
                // being picked up once retry reaches RETRY_TIME.length.
                col_branch.updateOne(
                        new Document("_id", bid),
                        new Document("$set",
                                new Document("stageTime", System.currentTimeMillis())
                                        .append("status", error == null ? 1 : -1)
                                        .append("error", error == null ? null : error.toString())
                                        .append("retry", retry + 1)
                        )
                );
                col_trans.updateOne(
                        new Document("_id", txid),
                        new Document("$set",
                                new Document("lastTime", System.currentTimeMillis())
                                        .append("status", error == null && nok == 1 ? 1 : -1)
                        )
                );

            } catch (Exception ex) {
                // If the database update fails, the request error is logged (or a note that the
                // request succeeded), and the database exception is rethrown.
                logger.error("tx-retry-" + bid, error == null ? "OK, but ..." : error);
                throw ex;
            }

            // The request error is rethrown only after both records are updated, so callers such
            // as run() log it.
            if (error != null) throw error;
        }
    }
}
