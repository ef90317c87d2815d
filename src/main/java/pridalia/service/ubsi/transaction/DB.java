package pridalia.service.ubsi.transaction;

/**
 * The documents that the service keeps in MongoDB. A branch is stored as a plain Document in
 * collection "branch".
 */
public class DB {

    /** A global transaction, collection "trans". */
    public static class Transaction {
        public String _id;
        public String group;
        public String name;
        public int timeout;         // 秒数
        public long createTime;
        /**
         * Stage records which ending was asked for and status whether it went through, so stage 1
         * with status -1 is a failed commit.
         */
        public int stage;           // 0:doing, 1:commit, -1:rollback, -2:timeout, -3:stop
        public long stageTime;
        public int status;          // 0:doing, 1:ok, -1:failure
        public long lastTime;
    }
}
