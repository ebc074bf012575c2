/*
 * Reads an authorization result map into three strings; each stays null when the map, its result
 * text or the matching field is absent.
 */
package com.altavia.bike.pay.ali;

import java.util.Map;

/**
 * The result map of an Alipay authorization: resultStatus and result, and the result_code and
 * auth_code fields of the result's text ("a=b&result_code=\"200\"&auth_code=\"...\"").
 * removeBrackets takes the quotes off those values.
 */
public class AuthResult {
    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) {
            return;
        }
        // Each &-separated piece is one key=value field; a key repeated later overwrites the
        // earlier value.
        for (String field : result.split("&")) {
            if (field.startsWith("result_code=")) {
                resultCode = value(field, removeBrackets);
            } else if (field.startsWith("auth_code=")) {
                authCode = value(field, removeBrackets);
            }
        }
    }

    private static String value(String field, boolean removeBrackets) {
        // The value is everything after the first '=', so auth_code="a=b" yields "a=b" with its
        // quotes.
        String value = field.substring(field.indexOf('=') + 1);
        // Quotes come off only when both ends have one: "" becomes empty, while a lone " or an
        // unquoted value stays as is.
        if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
