package pridalia.service.ubsi.transaction;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pridalia.ubsi.consumer.Context;
import pridalia.ubsi.container.Container;
import pridalia.ubsi.container.ServiceContext;
import pridalia.ubsi.participant.Participant;

import static org.junit.jupiter.api.Assertions.*;

class ServiceTest {

    static MongoServer mongo;
    /**
     * Both are made in setUp for workerTimesOutAndRetries: idleTx has a 1 s timeout and is never
     * finished by hand, and workerTx is committed with one failed branch.
     */
    static String idleTx, workerTx;

    @BeforeAll
    static void setUp() throws Exception {
        mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", 0);
        System.setProperty("mongodb.uri", mongo.getConnectionString());
        Container.deploy("transaction", Service.class);
        Container.deploy("participant", Participant.class);
        // the worker's first scan comes 10 s after init: an idle transaction and a failed branch for it
        idleTx = start("worker", "idle", 1);
        branch(idleTx, "participant", "idle-1", 2, 1, 1);
        workerTx = start("worker", "retry", 60);
        // The branch targets service "worker", which is not deployed yet, so the commit on the
        // next line returns false with that branch failed.
        branch(workerTx, "worker", "worker-1", 2, 1, 1);
        assertEquals(false, call("commit", workerTx));
        // Deploying "worker" only after the failed commit means that only a later retry can reach
        // it; workerTimesOutAndRetries expects exactly one retry and a call at stage 1.
        Container.deploy("worker", Participant.class);
    }

    @AfterAll
    static void tearDown() throws Exception {
        Container.close("transaction");
        mongo.shutdown();
    }

    /**
     * Puts the entry name in front of its params, e.g. call("commit", id) sends { "commit", id };
     * no timeout is set, and an exception thrown by the entry is rethrown here.
     */
    static Object call(String entry, Object... params) throws Exception {
        Object[] entryAndParams = new Object[params.length + 1];
        entryAndParams[0] = entry;
        System.arraycopy(params, 0, entryAndParams, 1, params.length);
        return Context.request("transaction", entryAndParams).call();
    }

    static String start(String group, String name, int timeout) throws Exception {
        return (String) call("start", group, name, timeout);
    }

    /** A branch whose participant gets (account, 100) with account = reqId. */
    static void branch(String txid, String service, String reqId, int submit, int confirm, int cancel) throws Exception {
        // The data is { header, params } with a null header; the participant receives the first
        // params element as trid (see commit), and the other two as pay's account and amount.
        call("branch", txid, "ubsi://localhost#7112/" + service + "/pay",
                new Object[] { null, new Object[] { reqId, reqId, 100 } }, submit, new Object[] { confirm, cancel });
    }

    static Object[] list(String entry, Object... params) throws Exception {
        return (Object[]) call(entry, params);
    }

    static List<Document> branches(String txid) throws Exception {
        // Arguments are txid, initiator text, state filter, sort pairs, skip and limit; [1] is the
        // page. Sorting by _id lets tests index branches in the order they were added.
        return (List<Document>) list("listBranch", txid, null, null, new Object[] { "_id", 1 }, 0, 0)[1];
    }

    static Document trans(String txid) {
        return Service.MongoDBInst.getCollection("trans").find(new Document("_id", txid)).first();
    }

    static List<Object[]> calls(String account) {
        return Participant.calls.stream().filter(c -> account.equals(c[2])).toList();
    }

    static void assertState(Document doc, int stage, int status) {
        assertEquals(stage, doc.getInteger("stage"));
        assertEquals(status, doc.getInteger("status"));
    }

    @Test
    void startAndListTrans() throws Exception {
        String doing = start("lt-Shop", "Order-2", 60);
        String ok = start("lt-shop", "order-1", 60);
        call("commit", ok);
        String failed = start("lt-shop", "other", 60);
        branch(failed, "nobody", "lt-1", 2, 0, 0);
        call("commit", failed);
        assertState(trans(doing), 0, 0);

        // Arguments are group, name, state filter, sort pairs, skip and limit, and [0] is the
        // total count as a long. "LT-" matches both "lt-Shop" and "lt-shop", so the group is
        // matched regardless of case; ascending name puts "Order-2" first because capitals sort
        // before lowercase.
        Object[] all = list("listTrans", "LT-", null, null, new Object[] { "name", 1 }, 0, 0);
        assertEquals(3L, all[0]);
        assertEquals(List.of("Order-2", "order-1", "other"), ((List<Document>) all[1]).stream().map(d -> d.get("name")).toList());
        assertEquals(2L, list("listTrans", "lt-", "ORDER", null, null, 0, 0)[0]);
        // The state filter: 0 keeps only doing, 1 keeps every finished one whether ok or failed
        // (count 2), and -1 keeps only failed ones.
        assertEquals(List.of(doing), ((List<Document>) list("listTrans", "lt-", null, 0, null, 0, 0)[1]).stream().map(d -> d.get("_id")).toList());
        assertEquals(2L, list("listTrans", "lt-", null, 1, null, 0, 0)[0]);
        assertEquals(List.of(failed), ((List<Document>) list("listTrans", "lt-", null, -1, null, 0, 0)[1]).stream().map(d -> d.get("_id")).toList());

        // Descending names give other, order-1, Order-2, so skip 1 with limit 1 yields order-1,
        // while [0] still counts all 3 matches.
        Object[] page = list("listTrans", "lt-", null, null, new Object[] { "name", -1 }, 1, 1);
        assertEquals(3L, page[0]);
        assertEquals("order-1", ((List<Document>) page[1]).get(0).get("name"));
    }

    @Test
    void branchChecks() throws Exception {
        String txid = start("bc", "checks", 60);
        String initiator = "ubsi://localhost#7112/participant/pay";
        Object[] data = { null, new Object[] { "bc-1", "bc-1", 1 } };
        Object[] cps = { 1, 1 };
        Object[][] cases = {
            { "invalid tx-submit-point", txid, initiator, data, 3, cps },
            { "invalid tx-submit-point", txid, initiator, data, -1, cps },
            { "invalid ubsi-initiator", txid, "http://localhost:7112/participant/pay", data, 1, cps },
            { "invalid ubsi-tx-data", txid, initiator, "data", 1, cps },
            { "invalid ubsi-tx-data", txid, initiator, new Object[] { null }, 1, cps },
            { "invalid ubsi-tx-data", txid, initiator, new Object[] { "header", new Object[] { "r" } }, 1, cps },
            { "invalid ubsi-tx-data", txid, initiator, new Object[] { null, "params" }, 1, cps },
            { "invalid ubsi-tx-data", txid, initiator, new Object[] { null, new Object[0] }, 1, cps },
            { "invalid ubsi-tx-data", txid, initiator, new Object[] { null, new Object[] { 1 } }, 1, cps },
            { "invalid compensation", txid, initiator, data, 1, null },
            { "invalid compensation", txid, initiator, data, 1, new Object[] { 1 } },
            { "invalid compensation", txid, initiator, data, 1, new Object[] { "1", 1 } },
            { "invalid compensation", txid, initiator, data, 1, new Object[] { 1, null } },
            { "transaction not found", "none", initiator, data, 1, cps },
        };
        // No rejected case may store a branch, as the check right after the loop shows.
        for (Object[] c : cases)
            assertEquals(c[0], assertThrows(Exception.class, () -> call("branch", c[1], c[2], c[3], c[4], c[5])).getMessage());
        assertTrue(branches(txid).isEmpty());

        call("branch", txid, initiator, data, 1, cps);
        call("commit", txid);
        // After commit the transaction has left doing, so a new branch is refused and the count
        // stays at 1.
        assertEquals("transaction not in doing", assertThrows(Exception.class, () -> call("branch", txid, initiator, data, 1, cps)).getMessage());
        assertEquals(1, branches(txid).size());
    }

    @Test
    void commit() throws Exception {
        String txid = start("cm", "commit", 60);
        branch(txid, "participant", "cm-direct", 1, 1, 1);
        // Host "elsewhere" is not this container, yet with submit point 2 the participant is still
        // called; at submit point 1 the same host gets no call (see cm-far below).
        call("branch", txid, "ubsi://elsewhere#7112/participant/pay", new Object[] { null, new Object[] { "cm-call", "cm-call", 5 } }, 2, new Object[] { 1, 1 });
        assertEquals(true, call("commit", txid));
        assertArrayEquals(new Object[] { "cm-direct", 1, "cm-direct", 100 }, calls("cm-direct").get(0));
        assertArrayEquals(new Object[] { "cm-call", 1, "cm-call", 5 }, calls("cm-call").get(0));
        assertState(trans(txid), 1, 1);
        branches(txid).forEach(b -> assertState(b, 1, 1));
        // A finished transaction cannot be committed again.
        assertEquals("transaction not in doing", assertThrows(Exception.class, () -> call("commit", txid)).getMessage());

        String failed = start("cm", "failed", 60);
        branch(failed, "nobody", "cm-fail", 2, 2, 1);
        call("branch", failed, "ubsi://elsewhere#7112/participant/pay", new Object[] { null, new Object[] { "cm-far", "cm-far", 5 } }, 1, new Object[] { 0, 1 });
        branch(failed, "participant", "cm-ok", 2, 1, 1);
        // One failed branch makes commit return false and sets the transaction's status to -1,
        // while cm-ok still ends at stage 1, status 1.
        assertEquals(false, call("commit", failed));
        List<Document> bs = branches(failed);
        assertState(bs.get(0), 1, -1);
        // compensation keeps the element used for this outcome: the confirm value, 2 of { 2, 1 },
        // on commit.
        assertEquals(2, bs.get(0).getInteger("compensation"));
        assertState(bs.get(1), 1, -1);
        assertEquals(0, bs.get(1).getInteger("compensation"));
        assertTrue(calls("cm-far").isEmpty());
        assertState(bs.get(2), 1, 1);
        assertState(trans(failed), 1, -1);
    }

    @Test
    void submitZeroMakesNoCall() throws Exception {
        String txid = start("s0", "submit0", 60);
        branch(txid, "participant", "s0-1", 0, 0, 0);
        // With submit point 0 and compensation { 0, 0 } the branch ends ok without any participant
        // call.
        assertEquals(true, call("commit", txid));
        assertState(branches(txid).get(0), 1, 1);
        assertTrue(calls("s0-1").isEmpty());
    }

    @Test
    void rollbackAndStop() throws Exception {
        String txid = start("rb", "rollback", 60);
        branch(txid, "participant", "rb-ok", 1, 1, 1);
        branch(txid, "nobody", "rb-fail", 2, 2, 1);
        assertEquals(false, call("rollback", txid));
        // On rollback the participant sees stage -1 in the header.
        assertArrayEquals(new Object[] { "rb-ok", -1, "rb-ok", 100 }, calls("rb-ok").get(0));
        // On rollback compensation keeps the cancel value, 1 of { 2, 1 }.
        assertEquals(1, branches(txid).get(1).getInteger("compensation"));
        assertState(trans(txid), -1, -1);

        String stopped = start("rb", "stop", 60);
        branch(stopped, "participant", "st-ok", 2, 1, 1);
        // stop returns true, the participant is called with stage -3, and the transaction ends at
        // stage -3, status 1.
        assertEquals(true, call("stop", stopped));
        assertEquals(-3, calls("st-ok").get(0)[1]);
        assertState(trans(stopped), -3, 1);
    }

    @Test
    void delete() throws Exception {
        String txid = start("dl", "delete", 60);
        branch(txid, "participant", "dl-1", 2, 1, 1);
        // A transaction still doing cannot be deleted; after commit, delete removes the trans
        // document and its branches, and a second delete reports not found.
        assertEquals("transaction not finished", assertThrows(Exception.class, () -> call("delete", txid)).getMessage());
        call("commit", txid);
        call("delete", txid);
        assertNull(trans(txid));
        assertTrue(branches(txid).isEmpty());
        assertEquals("transaction not found", assertThrows(Exception.class, () -> call("delete", txid)).getMessage());
    }

    @Test
    void listBranch() throws Exception {
        String txid = start("lb", "list", 60);
        branch(txid, "participant", "lb-ok", 2, 0, 0);
        // The capital N lets the fuzzy query below show that initiator matching ignores case.
        branch(txid, "Nobody", "lb-fail", 2, 0, 0);
        assertEquals(2L, list("listBranch", txid, null, 0, null, 0, 0)[0]);
        call("commit", txid);
        assertEquals(2L, list("listBranch", txid, null, null, null, 0, 0)[0]);
        // The text is matched anywhere in the initiator regardless of case; the slashes are part
        // of the text, so only ".../Nobody/pay" matches.
        List<Document> fuzzy = (List<Document>) list("listBranch", txid, "/NOBODY/", null, null, 0, 0)[1];
        assertEquals(List.of("ubsi://localhost#7112/Nobody/pay"), fuzzy.stream().map(d -> d.get("initiator")).toList());
        // After commit: -1 finds only the failed branch, 1 finds both finished ones, and 0 finds
        // none still doing.
        assertEquals(1L, list("listBranch", txid, null, -1, null, 0, 0)[0]);
        assertEquals(2L, list("listBranch", txid, null, 1, null, 0, 0)[0]);
        assertEquals(0L, list("listBranch", txid, null, 0, null, 0, 0)[0]);
    }

    @Test
    void retry() throws Exception {
        String txid = start("rt", "retry", 60);
        // Service "late" is deployed only after the commit, so both branches fail at first and can
        // succeed only on retry.
        branch(txid, "late", "rt-1", 1, 0, 0);
        branch(txid, "late", "rt-2", 2, 2, 0);
        call("commit", txid);
        List<Document> bs = branches(txid);
        Container.deploy("late", Participant.class);

        call("retry", bs.get(0).getString("_id"));
        Document b = branches(txid).get(0);
        assertState(b, 1, 1);
        assertEquals(1, b.getInteger("retry"));
        assertArrayEquals(new Object[] { "rt-1", 1, "rt-1", 100 }, calls("rt-1").get(0));
        // The transaction's status stays -1 while rt-2 is still failed, and turns 1 once every
        // branch is ok.
        assertEquals(-1, trans(txid).getInteger("status"));
        // Only a failed branch can be retried.
        assertEquals("branch not failure", assertThrows(Exception.class, () -> call("retry", b.getString("_id"))).getMessage());

        call("retry", bs.get(1).getString("_id"));
        assertArrayEquals(new Object[] { "", 0, "rt-2", 100 }, calls("rt-2").get(0));
        assertEquals(1, trans(txid).getInteger("status"));
        assertEquals("branch not found", assertThrows(Exception.class, () -> call("retry", "none")).getMessage());
    }

    @Test
    void closeRightAfterStartStopsTheWorker() throws Exception {
        // This worker is separate from the one Service started; isAlive is checked with no wait,
        // so close must end the thread before it returns.
        ServiceThread worker = new ServiceThread(new ServiceContext("transaction", null));
        worker.start();
        worker.close();
        assertFalse(worker.isAlive());
    }

    @Test
    void workerTimesOutAndRetries() throws Exception {
        // Polls every 500 ms for up to 40 s and stops early once idleTx has left stage 0 and
        // workerTx has reached status 1; per setUp, the first scan comes 10 s after init.
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end && (trans(idleTx).getInteger("stage") == 0 || trans(workerTx).getInteger("status") != 1))
            Thread.sleep(500);
        // The timed-out transaction ends at stage -2, status 1, and its participant was called at
        // stage -2.
        assertState(trans(idleTx), -2, 1);
        assertEquals(-2, calls("idle-1").get(0)[1]);
        Document b = branches(workerTx).get(0);
        assertState(b, 1, 1);
        // retry 1 means the failed branch was retried once, after "worker" was deployed, and its
        // call carried stage 1.
        assertEquals(1, b.getInteger("retry"));
        assertEquals(1, calls("worker-1").get(0)[1]);
    }
}
