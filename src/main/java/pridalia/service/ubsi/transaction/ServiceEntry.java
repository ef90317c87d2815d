/*
 * Runs a global transaction coordinator whose state lives in the MongoDB collections "trans" (one
 * record per transaction) and "branch" (one record per branch). start inserts a transaction at
 * stage 0 and status 0, and branch adds branch records while the transaction is still in that
 * state. commit, rollback and stop each call doTx, which invokes every branch's Confirm or Cancel
 * and then writes the phase's stage and final status to the transaction. branch, doTx and delete
 * hold the same per-transaction lock from getLockName, so for one txid they run one at a time. The
 * list entries page through either collection, and retry hands a failed branch to ServiceThread.
 */
package pridalia.service.ubsi.transaction;

import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.common.Codec;
import pridalia.ubsi.common.GlobalLock;
import pridalia.ubsi.common.MongoUtil;
import pridalia.ubsi.common.Util;
import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.consumer.Logger;
import pridalia.ubsi.consumer.Transaction;
import pridalia.ubsi.container.ServiceContext;

/**
 * Each public method marked with USEntry is a service entry; the static helpers are shared by
 * those entries.
 */
public class ServiceEntry {

    /**
     * Validates a branch before it is stored. data must be a two-element array: a Map or null
     * header, then a params array whose first element is a String ReqID. compensation must be
     * exactly two Integers. submit must be 0, 1 or 2.
     */
    static void checkTransaction(String initiator, Object data, int submit, Object[] compensation) throws Exception {
        // The submit value picks how doTx reaches the branch: 0 makes no call, 1 calls the
        // initiator's own address directly, and 2 makes an ordinary call.
        if (submit != 2 && submit != 1 && submit != 0)
            throw new Exception("invalid tx-submit-point");
        // checkInitiator must return a non-null array here, because doTx later reads its elements
        // 0 to 3 when it builds the call.
        if (Transaction.checkInitiator(initiator) == null)
            throw new Exception("invalid ubsi-initiator");
        // The checks that follow walk the expected shape [header, params] one level at a time. For
        // example, [null, ["r1", 5]] passes, but [null, []] fails because params has no ReqID.
        if (data == null || !(data instanceof Object []))
            throw new Exception("invalid ubsi-tx-data");
        Object[] arr = (Object[]) data;
        if (arr.length != 2)
            throw new Exception("invalid ubsi-tx-data");
        if (arr[0] != null && !(arr[0] instanceof Map))
            throw new Exception("invalid ubsi-tx-data");
        if (arr[1] == null || !(arr[1] instanceof Object []))
            throw new Exception("invalid ubsi-tx-data");
        arr = (Object[]) arr[1];
        if (arr.length < 1 || arr[0] == null || !(arr[0] instanceof String))
            throw new Exception("invalid ubsi-tx-data");

        // Both elements must be Integers, so [1, 2] passes while [1, null], [1] or a null array
        // each throw.
        if (compensation != null && compensation.length == 2) {
            if (compensation[0] != null && compensation[0] instanceof Integer) {
                if (compensation[1] == null || !(compensation[1] instanceof Integer))
                    throw new Exception("invalid compensation");
            }
            else
                throw new Exception("invalid compensation");
        }
        else
            throw new Exception("invalid compensation");
    }

    @USEntry(
            tips = "开启一个全局事务",
            params = {
                @USParam(name = "group", tips = "事务分组"),
                @USParam(name = "name", tips = "事务名字"),
                @USParam(name = "timeout", tips = "超时时间，秒数")
            },
            readonly = false,
            result = "全局事务ID"
    )
    public String start(ServiceContext ctx, String group, String name, int timeout) throws Exception {
        // 写入DB
        DB.Transaction tx = new DB.Transaction();
        // The hex ObjectId string is the txid returned to callers, and it is also the suffix of
        // the lock name from getLockName.
        tx._id = new ObjectId().toHexString();
        tx.group = group;
        tx.name = name;
        // The checked timeout is stored here and later passed to every Confirm/Cancel call that
        // doTx makes.
        tx.timeout = Transaction.checkTimeout(timeout);
        tx.createTime = System.currentTimeMillis();
        // Stage 0 with status 0 is the only state in which branch and doTx accept the transaction.
        // delete refuses it while status is still 0.
        tx.stage = 0;
        tx.stageTime = tx.createTime;
        tx.status = 0;
        tx.lastTime = tx.createTime;
        MongoCollection<DB.Transaction> col_trans = Service.MongoDBInst.getCollection("trans", DB.Transaction.class);
        col_trans.insertOne(tx);

        return tx._id;
    }

    /**
     * Every entry that changes a transaction or adds its branches locks this name, so commits, new
     * branches and deletes of the same txid cannot interleave.
     */
    static String getLockName(String txid) { return "_ubsi_lock_tx_" + txid; }

    @USEntry(
            tips = "增加一个分支事务",
            timeout = 60,
            params = {
                @USParam(name = "txid", tips = "全局事务ID"),
                @USParam(name = "initiator", tips = "事务发起者，如果是UBSI微服务，格式为：ubsi://container_host#port/service/entry"),
                @USParam(name = "data", tips = "数据，如果是UBSI微服务，格式为：[ { header }, [ params ] ], 其中params的第1个元素为ReqID"),
                @USParam(name = "submit", tips = "Confirm/Cancel提交点, 0:不提交, 1:发起者, 2:任意实例"),
                @USParam(name = "compensation", tips = "提交失败时的补偿方式, [ CONFIRM, CANCEL ], 0:不能补偿, 1:仅补偿提交动作, 2:可以重新发起事务(事务接口必须是幂等的, 仅对CONFIRM有效)")
            },
            readonly = false
    )
    public void branch(ServiceContext ctx, String txid, String initiator, Object data, int submit, Object[] compensation) throws Exception {
        // The input is validated before the lock is taken, so bad input fails without touching the
        // lock or the database.
        checkTransaction(initiator, data, submit, compensation);
        MongoCollection<DB.Transaction> col_trans = Service.MongoDBInst.getCollection("trans", DB.Transaction.class);
        // The lookup, the state check and the insert all happen under the lock, so a concurrent
        // commit cannot finish the transaction between the check and the insert.
        try (GlobalLock lock = GlobalLock.lock(getLockName(txid), 60)) {
            DB.Transaction trans = col_trans.find(new Document("_id", txid)).first();
            if (trans == null)
                throw new Exception("transaction not found");
            // Once doTx has set a non-zero stage or status, the transaction can take no more
            // branches.
            if (trans.stage != 0 || trans.status != 0)
                throw new Exception("transaction not in doing");

            long t = System.currentTimeMillis();
            // The new branch starts at stage 0, status 0 and retry 0. data is stored through
            // Util.array2List, and doTx reads it back as a List through Codec.toObject.
            Document branch = new Document("_id", new ObjectId().toHexString())
                    .append("txid", txid)
                    .append("initiator", initiator)
                    .append("data", Util.array2List(data))
                    .append("submit", submit)
                    .append("compensation", Util.toList(compensation))
                    .append("createTime", t)
                    .append("stage", 0)
                    .append("stageTime", t)
                    .append("status", 0)
                    .append("retry", 0);
            MongoCollection<Document> col_branch = Service.MongoDBInst.getCollection("branch");
            col_branch.insertOne(branch);
            // lastTime records the latest activity on the transaction.
            col_trans.updateOne(new Document("_id", txid), new Document("$set", new Document("lastTime", System.currentTimeMillis())));
        }
    }

    /**
     * Runs one phase for every branch of txid: stage 1 for commit, -1 for rollback, -3 for stop.
     * Branches are handled in ascending _id order. A failing branch is logged and marked, and the
     * loop moves on to the next one. The method returns true only when no branch failed, and it
     * throws only if the transaction is missing or not in stage 0 with status 0.
     */
    static boolean doTx(Logger logger, String txid, MongoCollection<DB.Transaction> col_trans, int stage, String tip) throws Exception {
        MongoCollection<Document> col_branch = Service.MongoDBInst.getCollection("branch");
        boolean error = false;
        try (GlobalLock lock = GlobalLock.lock(getLockName(txid), 60)) {
            DB.Transaction trans = col_trans.find(new Document("_id", txid)).first();
            if (trans == null)
                throw new Exception("transaction not found");
            if (trans.stage != 0 || trans.status != 0)
                throw new Exception("transaction not in doing");

            // The time is taken before any branch is called, so the transaction's stageTime marks
            // the start of the phase, while each branch records its own finish time.
            long stageTime = System.currentTimeMillis();
            List<Document> branches = col_branch.find(new Document("txid", txid))
                    .sort(new Document("_id", 1))
                    .into(new ArrayList<>());
            for (Document branch : branches) {
                String id = branch.getString("_id");
                try {
                    // These reads sit inside the try, so a malformed branch record is handled like
                    // a failed call rather than stopping the whole phase.
                    int submit = branch.getInteger("submit");
                    Object[] initiator = Transaction.checkInitiator(branch.getString("initiator"));

                    // Branches with submit 0 make no call and go straight to the success update
                    // below.
                    if (submit != 0) {
                        // 执行Confirm/Cancel
                        List data = (List) Codec.toObject(branch.get("data"));
                        List params = (List) data.get(1);
                        Map header = (Map) data.get(0);
                        if (header == null)
                            header = new HashMap<>();

                        // 设置全局事务=消息头
                        Transaction.ReqHeader txHeader = new Transaction.ReqHeader();
                        // The ReqID stored at branch time becomes the transaction id in the
                        // "_ubsi_tx_" header, together with the current stage.
                        txHeader.trid = (String) params.get(0);
                        txHeader.stage = stage;
                        header.put("_ubsi_tx_", txHeader);

                        // ReqID = initiator[3]
                        params.set(0, initiator[3]);

                        // initiator[2] names the entry to call, and the params carry the replaced
                        // ReqID in slot 0.
                        Context context = Context.request((String) initiator[2], params.toArray());
                        context.setHeader(header);
                        context.setTimeout(trans.timeout);
                        // With submit 1 the call goes directly to the address in initiator[0] and
                        // initiator[1]; with submit 2 context.call() makes an ordinary call.
                        if (submit == 1)
                            context.direct((String) initiator[0], (Integer) initiator[1]);
                        else
                            context.call();
                    }
                }
                catch (Exception e) {
                    logger.error(tip + "-branch-fail-" + id, e);
                    error = true;
                    try {
                        // 取得补偿
                        int cps = 0;
                        try {
                            List<Integer> compensation = branch.getList("compensation", Integer.class);
                            cps = compensation.get(stage == 1 ? 0 : 1);
                        }
                        catch (Exception ee) {
                            logger.error(tip + "-branch-fail-" + id, ee);
                        }
                        // The stored compensation list is replaced by the single chosen value,
                        // which retry later reads with getInteger. If this update fails, the error
                        // is only logged and the branch keeps its earlier state.
                        col_branch.updateOne(new Document("_id", id),
                                new Document("$set", new Document("stage", stage)
                                        .append("stageTime", System.currentTimeMillis())
                                        .append("status", -1)
                                        .append("error", e.toString())
                                        .append("compensation", cps)));
                    }
                    catch (Exception ee) {
                        logger.error(tip + "-branch-fail-" + id, ee);
                    }
                    // continue skips the success update, so a failed branch never gets status 1.
                    continue;
                }

                // If writing status 1 fails, the error is logged but the branch still counts as a
                // success in the return value.
                try {
                    col_branch.updateOne(new Document("_id", id),
                            new Document("$set", new Document("stage", stage)
                                    .append("stageTime", System.currentTimeMillis())
                                    .append("status", 1)));
                }
                catch (Exception e) {
                    logger.error(tip + "-branch-ok-" + id, e);
                }
            }
            // The stage is set to the phase, and the status becomes -1 if any branch failed or 1
            // otherwise. Either way it is no longer 0, so later branch or doTx calls are rejected.
            try {
                col_trans.updateOne(new Document("_id", txid),
                        new Document("$set", new Document("stage", stage)
                                .append("stageTime", stageTime)
                                .append("status", error ? -1 : 1)
                                .append("lastTime", System.currentTimeMillis())));
            }
            catch (Exception e) {
                // If this update fails, the transaction stays at stage 0 and status 0 even though
                // its branches were already called, and the return value still reflects the branch
                // results.
                logger.error(tip + "-tx-over-" + txid, e);
            }
        }
        return !error;
    }

    @USEntry(
            tips = "提交一个全局事务",
            timeout = 60,
            params = @USParam(name = "txid", tips = "全局事务ID"),
            readonly = false,
            result = "是否成功"
    )
    public boolean commit(ServiceContext ctx, String txid) throws Exception {
        MongoCollection<DB.Transaction> col_trans = Service.MongoDBInst.getCollection("trans", DB.Transaction.class);
        // Stage 1 makes doTx use the CONFIRM compensation slot for branches that fail.
        return doTx(ctx.getLogger(), txid, col_trans, 1, "commit");
    }

    @USEntry(
            tips = "回滚一个全局事务",
            timeout = 60,
            params = @USParam(name = "txid", tips = "全局事务ID"),
            readonly = false,
            result = "是否成功"
    )
    public boolean rollback(ServiceContext ctx, String txid) throws Exception {
        MongoCollection<DB.Transaction> col_trans = Service.MongoDBInst.getCollection("trans", DB.Transaction.class);
        // Stage -1 makes doTx use the CANCEL compensation slot for branches that fail.
        return doTx(ctx.getLogger(), txid, col_trans, -1, "rollback");
    }

    @USEntry(
            tips = "终止一个全局事务",
            timeout = 60,
            params = @USParam(name = "txid", tips = "全局事务ID"),
            readonly = false,
            result = "是否成功"
    )
    public boolean stop(ServiceContext ctx, String txid) throws Exception {
        MongoCollection<DB.Transaction> col_trans = Service.MongoDBInst.getCollection("trans", DB.Transaction.class);
        // Stage -3 sends the same calls as the other phases, with the stage set to -3 in the
        // header, and it also uses the CANCEL compensation slot.
        return doTx(ctx.getLogger(), txid, col_trans, -3, "stop");
    }

    @USEntry(
            tips = "删除全局事务",
            timeout = 60,
            params = @USParam(name = "txid", tips = "全局事务ID"),
            readonly = false
    )
    public void delete(ServiceContext ctx, String txid) throws Exception {
        MongoCollection<DB.Transaction> col_trans = Service.MongoDBInst.getCollection("trans", DB.Transaction.class);
        try (GlobalLock lock = GlobalLock.lock(getLockName(txid), 60)) {
            DB.Transaction trans = col_trans.find(new Document("_id", txid)).first();
            if (trans == null)
                throw new Exception("transaction not found");
            // Only a transaction that has left status 0 can be deleted, whether it ended in
            // success (1) or failure (-1).
            if (trans.status == 0)
                throw new Exception("transaction not finished");
            MongoCollection col_branch = Service.MongoDBInst.getCollection("branch");
            // Branches are deleted first. If deleting the transaction then fails, the record stays
            // and delete can be called again, since deleteMany on no matches succeeds.
            col_branch.deleteMany(new Document("txid", txid));
            col_trans.deleteOne(new Document("_id", txid));
        }
    }

    @USEntry(
            tips = "事务的列表查询",
            params = {
                @USParam(name = "group", tips = "事务分组(模糊查询)，null表示不限"),
                @USParam(name = "name", tips = "事务名字(模糊查询)，null表示不限"),
                @USParam(name = "status", tips = "事务状态，null:不限，0:未结束，>0:已结束，<0:非正常结束"),
                @USParam(name = "sortby", tips = "排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
                @USParam(name = "skip", tips = "跳过的数量"),
                @USParam(name = "limit", tips = "返回的数量，0表示不限")
            },
            result = "格式：[ 总数量(long), 事务(DB.Transaction)的列表(List<Map>) ]"
    )
    public Object[] listTrans(ServiceContext ctx, String group, String name, Integer status,
                              List sortby, int skip, int limit) throws Exception {
        Document q = new Document();
        if (group != null)
            q.append("group", Util.fuzzyMatch(group, false, false, true));
        if (name != null)
            q.append("name", Util.fuzzyMatch(name, false, false, true));
        // A status of 0 matches exactly 0. Any positive value becomes {$ne: 0}, which also matches
        // failures; any negative value becomes {$lt: 0}. For example, status 5 matches records
        // with status 1 or -1.
        if (status != null)
            q.append("status", status == 0 ? 0 : new Document(status > 0 ? "$ne" : "$lt", 0));
        MongoCollection col = Service.MongoDBInst.getCollection("trans");
        // The count uses the same filter without skip or limit, so it gives the total number of
        // matches, not the size of the page.
        return new Object[] { col.countDocuments(q), MongoUtil.query(col, q,
                sortby == null ? null : Util.toBson(sortby.toArray()), skip, limit, null) };
    }

    @USEntry(
            tips = "分支事务的列表查询",
            params = {
                @USParam(name = "txid", tips = "全局事务ID，null表示不限"),
                @USParam(name = "initiator", tips = "事务发起者(模糊查询)，null表示不限"),
                @USParam(name = "status", tips = "事务状态，null:不限，0:未结束，>0:已结束，<0:非正常结束"),
                @USParam(name = "sortby", tips = "排序方式，格式：[\"field\", 1(升序)|-1(降序), ...]"),
                @USParam(name = "skip", tips = "跳过的数量"),
                @USParam(name = "limit", tips = "返回的数量，0表示不限")
            },
            result = "格式：[ 总数量(long), 分支事务(DB.Branch)的列表(List<Map>) ]"
    )
    public Object[] listBranch(ServiceContext ctx, String txid, String initiator, Integer status,
                               List sortby, int skip, int limit) throws Exception {
        Document q = new Document();
        // txid is matched exactly, while initiator uses the same fuzzy match as the transaction
        // group and name.
        if (txid != null)
            q.append("txid", txid);
        if (initiator != null)
            q.append("initiator", Util.fuzzyMatch(initiator, false, false, true));
        if (status != null)
            q.append("status", status == 0 ? 0 : new Document(status > 0 ? "$ne" : "$lt", 0));
        MongoCollection col = Service.MongoDBInst.getCollection("branch");
        return new Object[] { col.countDocuments(q), MongoUtil.query(col, q,
                sortby == null ? null : Util.toBson(sortby.toArray()), skip, limit, null) };
    }

    @USEntry(
            tips = "分支事务的失败补偿",
            timeout = 60,
            params = @USParam(name = "id", tips = "分支事务ID"),
            readonly = false
    )
    public void retry(ServiceContext ctx, String id) throws Exception {
        MongoCollection<Document> col_branch = Service.MongoDBInst.getCollection("branch");
        Document branch = col_branch.find(new Document("_id", id)).first();
        if (branch == null)
            throw new Exception("branch not found");
        // Only branches that doTx marked with status -1 can be retried.
        if (branch.getInteger("status") != -1)
            throw new Exception("branch not failure");
        // At this point compensation holds the single integer that doTx wrote when the branch
        // failed, not the original two-element list.
        int cps = branch.getInteger("compensation");
        ServiceThread.retry(null, col_branch, branch, cps, ctx.getLogger());
    }

}
