/*
 * Response to the vue resource update check, filled from JSON and read only through getters.
 */
package cn.com.bratetec.nzpos.model;

import java.util.List;

/**
 * vue 资源更新检查结果
 */
public class VueResource {
    private String status;
    private String message;
    private Data data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String path;
        /**
         * 2 全量更新，其他为增量更新
         */
        private int method;
        /**
         * Present alongside indexes; this class does not check how the two relate.
         */
        private int index;
        /**
         * May be null when the JSON has no such key.
         */
        private List<Integer> indexes;

        public String getPath() {
            return path;
        }

        public int getMethod() {
            return method;
        }

        public int getIndex() {
            return index;
        }

        public List<Integer> getIndexes() {
            return indexes;
        }
    }
}
