/*
 * Plain data holder of string fields with paired getters and setters and no logic or validation;
 * each field stays null until it is set.
 */
package cn.com.bratetec.nzpos.model.print;

public class ProductPriceTag {
        private String productName;
        private String productUnit;
        /**
         * Free text; nothing here checks its format.
         */
        private String productRegister;
        private String applNo;//行业认证编号

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getProductUnit() {
            return productUnit;
        }

        public void setProductUnit(String productUnit) {
            this.productUnit = productUnit;
        }

        public String getProductRegister() {
            return productRegister;
        }

        public void setProductRegister(String productRegister) {
            this.productRegister = productRegister;
        }

        public String getApplNo() {
            return applNo;
        }

        public void setApplNo(String applNo) {
            this.applNo = applNo;
        }
}
