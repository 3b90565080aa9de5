/*
 * Fetches an access token by POSTing form-encoded credentials to /otdsws/oauth2/token under a
 * given service URL, then takes the access_token value out of the response text with a regular
 * expression. The nested input class carries the six form values, which getInputParameters joins
 * into the request body. An IOException gives null rather than an exception, while a null service
 * URL throws IllegalArgumentException.
 */
package com.emc.common.dctm.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OTDSAccessTokenUtil {

    private static final String OTDS_ACCESS_TOKEN_URL = "/otdsws/oauth2/token";

    private static final String HTTP_POST_METHOD = "POST";

    /**
     * Returns the token text, or null on an IOException or when the response holds no matching
     * pair. An IOException includes an error status, because getInputStream throws for it.
     */
    public static String getAccessToken(String otdsServiceUrl, OTDSAccessTokenInput otdsAccessTokenInput) {
        HttpURLConnection connection = null;
        try {
            if (otdsServiceUrl == null) {
                throw new IllegalArgumentException("OTDS Server URL is not provided");
            }
            URL url = new URL(otdsServiceUrl + OTDS_ACCESS_TOKEN_URL);
            connection = (HttpURLConnection) url.openConnection();
            // Output must be enabled before getOutputStream, or that call throws.
            connection.setDoOutput(true);
            connection.setRequestMethod(HTTP_POST_METHOD);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStream os = connection.getOutputStream();

            String input = getInputParameters(otdsAccessTokenInput);
            // The body is encoded with the platform default charset.
            os.write(input.getBytes());
            os.flush();

            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String outputLine;
            StringBuilder response = new StringBuilder();
            // readLine drops line breaks, so a multi-line response is joined into one line before
            // matching.
            while ((outputLine = br.readLine()) != null) {
                response.append(outputLine);
            }

            // The lazy group takes the text between "access_token":" and the next "," sequence, so
            // {"access_token":"abc","token_type":"Bearer"} gives abc. A token that is the last
            // field, followed by "}, does not match, and null is returned.
            Pattern pattern = Pattern.compile("\"access_token\":\"(.*?)\",\"", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(response);
            if (!matcher.find()) return null;
            return matcher.group(1);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the IllegalArgumentException path, where connection is
            // still null.
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    private static String getInputParameters(OTDSAccessTokenInput otdsAccessTokenInput) {
        StringBuilder input = new StringBuilder();
        // Joins the six values in fixed order as key=value pairs separated by &, each appended as
        // given; a null field appears as the text null.
        input.append("grant_type=").append(otdsAccessTokenInput.getOtdsGrantType())
             .append("&client_id=").append(otdsAccessTokenInput.getOtdsClientId())
             .append("&username=").append(otdsAccessTokenInput.getOtdsUserName())
             .append("&password=").append(otdsAccessTokenInput.getOtdsPassword())
             .append("&client_secret=").append(otdsAccessTokenInput.getOtdsClientSecret())
             .append("&scope=").append(otdsAccessTokenInput.getOtdsTokenScope());

        return input.toString();
    }

    /**
     * Holder of the six form values, set only by the constructor. Callers pass them in the order
     * grant type, client id, user name, password, client secret, scope.
     */
    public static class OTDSAccessTokenInput {

        private String otdsGrantType;
        private String otdsClientId;
        private String otdsUserName;
        private String otdsPassword;
        private String otdsClientSecret;
        private String otdsTokenScope;

        public OTDSAccessTokenInput(String       otdsGrantType,
                                    String       otdsClientId,
                                    String       otdsUserName,
                                    String       otdsPassword,
                                    String       otdsClientSecret,
                                    String       otdsTokenScope) {
            this.otdsClientId = otdsClientId;
            this.otdsClientSecret = otdsClientSecret;
            this.otdsGrantType = otdsGrantType;
            this.otdsPassword = otdsPassword;
            this.otdsUserName = otdsUserName;
            this.otdsTokenScope = otdsTokenScope;
        }

        public String getOtdsGrantType() {
            return otdsGrantType;
        }

        public String getOtdsClientId() {
            return otdsClientId;
        }

        public String getOtdsUserName() {
            return otdsUserName;
        }

        public String getOtdsPassword() {
            return otdsPassword;
        }

        public String getOtdsClientSecret() {
            return otdsClientSecret;
        }

        public String getOtdsTokenScope() {
            return otdsTokenScope;
        }

    }

}
