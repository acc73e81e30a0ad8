/*
 * GET request whose data field has the type Data, a tree of game settings: two NoticeObject
 * values, a NaverAuthValueObject, a group of string settings and one int flag. Unlike the
 * token-bound requests in this package, it marks no field with @Param and does not override
 * isRequestBlocked, so it reads no session token. Data and its nested classes extend
 * InvalidValueCheckClass and expose their fields only through getters. Only onestore_appID carries
 * an annotation.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.annotations.Key;

public final class GetGameInformation extends PSRequest<GetGameInformation> {
    private Data data;

    @Override
    protected String getMethod() {
        return Request.GET;
    }

    @Override
    public String getPath() {
        return "";
    }

    public Data getData() {
        return data;
    }

    public final static class Data extends InvalidValueCheckClass {
        private NoticeObject game_notice;
        private String gamecenter;
        private NoticeObject global_notice;
        private NaverAuthValueObject naver;
        @Key({"onestore", "appID"})
        private String onestore_appID;
        private String pgmp;
        private String pgmp_baseurl;
        private String privacy_policy;
        /**
         * Kept as an int, so it reads as 0 when never set.
         */
        private int sdk_log_flag;
        private String sdk_publickey;
        private String terms_of_service;

        public NoticeObject getGameNotice() {
            return game_notice;
        }

        public NoticeObject getGlobalNotice() {
            return global_notice;
        }


        public NaverAuthValueObject getNaver() {
            return naver;
        }

        /**
         * onestore appID
         */
        public String getOnestoreAppID() {
            return onestore_appID;
        }

        public String getPgmp() {
            return pgmp;
        }

        public String getPgmpBaseurl() {
            return pgmp_baseurl;
        }

        public String getPrivacyPolicy() {
            return privacy_policy;
        }

        public int getSdkLogFlag() {
            return sdk_log_flag;
        }

        public String getSdkPublickey() {
            return sdk_publickey;
        }

        public String getTermsOfService() {
            return terms_of_service;
        }

        /**
         * Four Naver values. cafe_id is an int and stays 0 when unset; the three strings stay
         * null.
         */
        public final static class NaverAuthValueObject extends InvalidValueCheckClass {
            private int cafe_id;
            private String client_id;
            private String client_name;
            private String client_secret;

            public int getCafeId() {
                return cafe_id;
            }

            public String getClientId() {
                return client_id;
            }

            public String getClientName() {
                return client_name;
            }

            public String getClientSecret() {
                return client_secret;
            }
        }

        /**
         * One shape shared by game_notice and global_notice: four strings, each null until set.
         */
        public final static class NoticeObject extends InvalidValueCheckClass {
            private String desc;
            private String format;
            private String title;
            private String type;

            public String getDesc() {
                return desc;
            }

            public String getFormat() {
                return format;
            }

            public String getTitle() {
                return title;
            }

            public String getType() {
                return type;
            }
        }
    }
}
