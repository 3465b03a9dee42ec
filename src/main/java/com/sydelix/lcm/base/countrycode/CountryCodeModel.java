package com.sydelix.lcm.base.countrycode;

import java.util.List;

/**
 * Answer of {sdkBase}/rest/area/list, filled by Gson: open is 1 when region choice is offered.
 */
public class CountryCodeModel {

    private int open;
    private List<CountryCodeListBean> countryCodeList;

    public int getOpen() {
        return open;
    }

    public List<CountryCodeListBean> getCountryCodeList() {
        return countryCodeList;
    }

    /**
     * One region: its code, its name in its own language and in English, and whether it is the
     * one chosen now.
     */
    public static class CountryCodeListBean {
        private String regionCode;
        private String localRegionName;
        private String regionName;
        private boolean current;

        public String getRegionCode() {
            return regionCode;
        }

        public String getLocalRegionName() {
            return localRegionName;
        }

        public String getRegionName() {
            return regionName;
        }

        public boolean isCurrent() {
            return current;
        }

        public void setCurrent(boolean current) {
            this.current = current;
        }
    }
}
