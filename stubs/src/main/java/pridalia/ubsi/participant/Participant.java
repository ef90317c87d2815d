// Stand-in for a business service that joins transactions: it records and prints every call it gets
// with the transaction header's trid and stage.
package pridalia.ubsi.participant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pridalia.ubsi.annotation.USEntry;
import pridalia.ubsi.annotation.USParam;
import pridalia.ubsi.consumer.Transaction;
import pridalia.ubsi.container.ServiceContext;

public class Participant {

    /** Each call as { trid, stage, account, amount }. */
    public static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @USEntry(
            tips = "a payment that takes part in a transaction",
            params = { @USParam(name = "account"), @USParam(name = "amount") },
            readonly = false
    )
    public void pay(ServiceContext ctx, String account, int amount) {
        Transaction.ReqHeader tx = (Transaction.ReqHeader) ctx.getHeader("_ubsi_tx_");
        Object[] call = { tx == null ? null : tx.trid, tx == null ? null : tx.stage, account, amount };
        calls.add(call);
        System.out.println("participant pay: trid=" + call[0] + " stage=" + call[1] + " " + account + " " + amount);
    }
}
