package app.activation;

import java.util.Hashtable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads the fields of a control response JSON into a Hashtable.
 */
abstract class ResponseParser {

    /**
     * Parse the JSON response and extract the return code, the error message and the secure channel message.
     * 
     * @param controlResponse
     *            The JSON response to parse
     * @return The extracted values, or null if the response could not be parsed.
     */
    static Hashtable parseResponse(String controlResponse) {
        // Returns null for any parse error, for a non-object response, or when resultCodes or
        // returnCode is missing. A non-null result always holds RETCODE; MESSAGE and
        // SECURE_CHANNEL_MESSAGE are optional.
        try {
            Hashtable result = new Hashtable();

            JSONParser jsonParser = new JSONParser();
            JSONObject response = (JSONObject) jsonParser.parse(controlResponse);      

            result.put("RETCODE", ((JSONObject) response.get("resultCodes")).get("returnCode").toString());
            if (((JSONObject) response.get("resultCodes")).get("errorMessage") != null) {
                result.put("MESSAGE", ((JSONObject) response.get("resultCodes")).get("errorMessage").toString());
            }

            JSONObject resultElement = (JSONObject) response.get("result");
            if (resultElement!=null) {
                if ((resultElement).get("requestMessage") != null) {
                    // The request message is stored as the parsed object, not through toString.
                    result.put("SECURE_CHANNEL_MESSAGE", resultElement.get("requestMessage"));
                }

            }

            return result;
        } catch (Exception e) {
            return null;

        }
    }
}
