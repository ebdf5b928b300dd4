/*
 * Builds and reads JSON request messages made of a header object (version, id and part number) and
 * a data object of string values. Request.Json starts a new header with the next process-wide id,
 * takes values through addProperty and addDataProperty, and becomes text through
 * toTransportableString. fillFrom replaces both objects from received text. CreateDebugDocs fills
 * the data object with a standard name, test id, condition code, code path and spectrum, and its
 * required getters throw when a key is missing.
 */
package com.jalradex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class JSONRequests {

    /**
     * Written as the version header value of every newly constructed request; fillFrom replaces it
     * with the received header.
     */
    public static final String VERSION = "3.2";
    public static final String REQUEST = "request";
    /**
     * Shared by all requests in the process; incrementAndGet hands out 1, 2, 3 and so on without
     * repeats across threads.
     */
    private static final AtomicLong lastGeneratedRequestID = new AtomicLong();

    /**
     * Key names used in headers and data objects; the data keys reuse GenericConstants strings.
     */
    static class Vocabulary {
        static final String HEADER = "header";
        static final String ID = "id";
        static final String PART = "part";
        static final String DATA = "data";
        static final String UNKNOWN = "unknown";
        static final String REQUEST = JSONRequests.REQUEST;
        static final String VERSION = "version";

        /**
         * These data keys are GenericConstants' key strings.
         */
        interface TubekV {
            String KEY_TUBE_KV = GenericConstants.KEY_TUBE_KV;
        }

        interface Analysis {
            String MODE = GenericConstants.ANALYSIS_MODE;
        }

        interface Code {
            String PATH = GenericConstants.KEY_CODEPATH;
        }

        interface Condition {
            String CODE = GenericConstants.KEY_CONDITIONCODE;
        }

        interface Spectrum {
            String DATA = GenericConstants.KEY_SPECTRUM;
        }

        interface Test {
            String ID = "test.id";
        }

        interface Standard {
            String NAME = "standard.name";
        }
    }

    /**
     * Base request type that everything else derives from
     */
    public static class Request {

        /**
         * header and payload become the "header" and "data" members of the JSON form.
         */
        public static class Json {

            private JsonObject header;
            private JsonObject payload;
            /**
             * Raw text given to fillFrom(HashMap); it stays empty for requests built in code.
             */
            private String filledFrom = "";
            protected final Gson gson = new GsonBuilder().create();
            protected final JsonParser parser = new JsonParser();

            /**
             * Request Constructor
             */
            Json() {
                // The header must exist before setID and setPartNumber write into it; each
                // construction uses up a new id, even if fillFrom later replaces the header.
                header = new JsonObject();
                header.addProperty(Vocabulary.VERSION,VERSION);
                setID(Long.toString(lastGeneratedRequestID.incrementAndGet()));
                setPartNumber(0);
                payload = new JsonObject();
            }

            /**
             * Access request header data
             * @param key request header datum key
             * @return request header datum corresponding to key
             */
            public String getProperty(String key) {
                // The key must exist: header.get returns null for a missing key, and getAsString
                // then throws NullPointerException.
                String value = header.get(key).getAsString();
                return value + "";
            }

            public String getVersion() {
                return getProperty(Vocabulary.VERSION);
            }
            public void setID(String id) {
                addProperty(Vocabulary.ID, id);
            }
            public String getID() {
                return getProperty(Vocabulary.ID);
            }
            /**
             * A new wrapper object is built on each call, holding header under "header" and
             * payload under "data".
             */
            public JsonObject getAsJson() {
                JsonObject request = new JsonObject();
                request.add(Vocabulary.HEADER, header);
                request.add(Vocabulary.DATA, payload);
                return request;
            }
            /**
             * A null map throws IllegalArgumentException; the text under the "request" key is kept
             * for toJsonString and then parsed.
             */
            public void fillFrom(HashMap<String, String> args) {
                if (args == null) {
                    throw new IllegalArgumentException("null args for Request.JSON fill");
                }
                filledFrom = args.get(Vocabulary.REQUEST);
                this.fillFrom(filledFrom);
            }

            public String toJsonString(){
                return filledFrom;
            }
            /**
             * The parameter shadows the field, so this overload does not update filledFrom; only
             * the map overload sets what toJsonString returns.
             */
            public void fillFrom(String filledFrom) {
                // The text must be a JSON object whose "header" and "data" members are objects;
                // otherwise a getAsJsonObject call, or the null value of a missing member, throws.
                JsonElement jsonTree = parser.parse(filledFrom);
                JsonObject jsonObject = jsonTree.getAsJsonObject();
                JsonElement headerTree = jsonObject.get(Vocabulary.HEADER);
                JsonElement dataTree = jsonObject.get(Vocabulary.DATA);
                // Both objects are replaced wholesale, so the id, part number and version set by
                // the constructor give way to the received ones.
                header = headerTree.getAsJsonObject();
                payload = dataTree.getAsJsonObject();
            }

            /**
             * set this request part number
             * default part number = 0
             * @param partNumber part number to use
             * @return this request, for chaining
             */
            public Json setPartNumber(int partNumber) {
                // Stored as a string, so 3 becomes "3"; getPartNumber parses it back.
                String converted = Integer.toString(partNumber);
                header.addProperty(Vocabulary.PART, converted);
                return this;
            }

            public int getPartNumber() {
                String part = getProperty(Vocabulary.PART);
                // A value that is not an integer, such as "a", gives -1 instead of throwing.
                try {
                    return Integer.parseInt(part);
                } catch(Throwable x){}
                return -1;
            }


            public Json addProperty(String property, String value) {
                // Writing an existing key replaces its value, which is how setID and setPartNumber
                // overwrite what the constructor wrote.
                header.addProperty(property, value);
                return this;
            }

            public Json addDataProperty(String key, long value) {
                // Longs are stored as decimal text, so 42 becomes "42".
                return addDataProperty(key, Long.toString(value));
            }
            public String getDataProperty(String key){
                // Unlike getDataRequiredProperty, this does not check the key; a missing key
                // throws NullPointerException.
                return payload.get(key).getAsString();
            }
            /**
             * Add some data property
             * @param property some data property
             * @param value the data corresponding to the property
             * @return this request, for chaining
             */
            public Json addDataProperty(String property, String value) {
                // Concatenating with "" turns a null value into the text "null"; every data value
                // is stored as a JSON string.
                payload.addProperty(property, value + "");
                return this;
            }

            /**
             * Helper method for adding JSON object data to transmissions
             * @param property name of data property
             * @param value JSON object to pass
             * @return data piece added
             */
            public Json addDataProperty(String property, JsonObject value){
                // The object is stored as its JSON text inside a string value rather than as a
                // nested object, so reading it back yields text that must be parsed again.
                return addDataProperty(property, value.toString());
            }


            public String getDataRequiredProperty(String key) {
                // A missing key raises IllegalStateException naming the key.
                JsonElement element = payload.get(key);
                String property = element != null ? element.getAsString() : null;
                if(property == null) {
                    throw new IllegalStateException("no " + key + "in request");
                }
                return property;
            }
            public int getDataRequiredIntProperty(String key){
                String property = getDataRequiredProperty(key);
                // A value that is not a decimal int throws NumberFormatException.
                return Integer.parseInt(property);
            }


            public String getKeyAndValue(String key){
                return key+"="+getDataProperty(key);
            }

            public String toTransportableString() {
                return getAsJson().toString();
            }

            public String toLoggableString() {
                // For example, a CreateDebugDocs with id 7 and part 0 gives "Request
                // CreateDebugDocs[7.0]"; getClass supplies the runtime subclass name.
                return "Request "+getClass().getSimpleName()+"["+getID()+"."+getPartNumber()+"]";
            }
            @Override public String toString() {
                return toLoggableString();
            }
        }

        /**
         * Request carrying debug-document data: create fills the data object, and the getters read
         * it back, including on a request filled by fillFrom.
         */
        public static class CreateDebugDocs extends Json {

            public Json create(String standardName, long testId, int conditionCode, String path, JsonObject spectraData) throws IllegalArgumentException {
                // Checks in the order standardName, path, spectraData, and names the first null
                // one in the message.
                if(standardName == null || path == null || spectraData == null) {
                    String what;
                    if(standardName == null){
                        what = "standardName";
                    } else if(path == null){
                        what = "path";
                    } else {
                        what = "spectraData";
                    }
                    String message = "CreateDebugDocs received null "+ what;
                    throw new IllegalArgumentException(message);
                }
                // size counts the object's members, so a spectrum with no members is rejected.
                if(spectraData.size() == 0) {
                    throw new IllegalArgumentException("empty spectra");
                }
                // All checks run before the first write, so a rejected call leaves the payload
                // unchanged.
                addDataProperty(Vocabulary.Standard.NAME, standardName);
                addDataProperty(Vocabulary.Test.ID, Long.toString(testId));
                // The int is widened to long only for formatting; the decimal text is the same,
                // and getConditionCode parses it back as an int.
                addDataProperty(Vocabulary.Condition.CODE, Long.toString(conditionCode));
                addDataProperty(Vocabulary.Code.PATH, path);
                // Stored as JSON text, which getSpectrumJsonString returns unparsed.
                addDataProperty(Vocabulary.Spectrum.DATA, spectraData);
                return this;
            }

            public String getSpectrumJsonString() throws IllegalArgumentException {
                return getDataRequiredProperty(Vocabulary.Spectrum.DATA);
            }
            public int getConditionCode(){
                return getDataRequiredIntProperty(Vocabulary.Condition.CODE);
            }
            public String getStandardName() {
                return getDataRequiredProperty(Vocabulary.Standard.NAME);
            }
            public String getTubekV() {
                // create never sets this key, so it is present only on requests filled from text
                // that carries it; when it is absent the method returns "-1".
                final String tubekV = super.payload.has(Vocabulary.TubekV.KEY_TUBE_KV) ? getDataProperty(Vocabulary.TubekV.KEY_TUBE_KV) : null;
                if(tubekV != null){
                    return tubekV;
                }
                return "-1";
            }

            public String getCodePath(){
                return getDataRequiredProperty(Vocabulary.Code.PATH);
            }
            public String getTestID(){
                return getDataRequiredProperty(Vocabulary.Test.ID);
            }
            @Override public String toLoggableString() {
                // Reads the standard name, test id and condition code through getDataProperty, so
                // those keys must be present, as create stores them; toString goes through here
                // too. For example: "Request
                // CreateDebugDocs[7.0][standard.name=S1,test.id=12,conditioncode=3]".
                return super.toLoggableString()+"["+getKeyAndValue(Vocabulary.Standard.NAME)+","+getKeyAndValue(Vocabulary.Test.ID)+","+getKeyAndValue(Vocabulary.Condition.CODE)+"]";
            }
        }
    }
}
