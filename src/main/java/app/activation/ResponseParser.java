package app.activation;

import java.util.Hashtable;

abstract class ResponseParser {

    /**
     * Parse the JSON response and extract the return code, the error message and the secure channel message.
     * 
     * @param controlResponse
     *            The JSON response to parse
     * @return The extracted values, or null if the response could not be parsed.
     */
    static Hashtable parseResponse(String controlResponse) {
        try {
            Hashtable result = new Hashtable();

            p2.b_2 jsonParser = new p2.b_2();
            o2.c_2 response = (o2.c_2) jsonParser.f(controlResponse);      

            result.put("RETCODE", ((o2.c_2) response.get("resultCodes")).get("returnCode").toString());
            if (((o2.c_2) response.get("resultCodes")).get("errorMessage") != null) {
                result.put("MESSAGE", ((o2.c_2) response.get("resultCodes")).get("errorMessage").toString());
            }

            o2.c_2 resultElement = (o2.c_2) response.get("result");
            if (resultElement!=null) {
                if ((resultElement).get("requestMessage") != null) {
                    result.put("SECURE_CHANNEL_MESSAGE", resultElement.get("requestMessage"));
                }

            }

            return result;
        } catch (Exception e) {
            return null;

        }
    }
}
