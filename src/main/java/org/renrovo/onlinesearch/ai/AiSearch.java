/*
 * Runs an item search by asking a chat-completion AI endpoint for up to ten matching items of the
 * current module, then turns each returned JSON object into a module item. getItemKeys sends the
 * request through search. The first attempt uses a JSON schema response format that
 * buildResponseFormat derives from the module's retrieved fields. If the endpoint rejects that
 * schema or answers unreadably, it retries once in plain JSON mode. Each returned key is a
 * Gson-decoded map, and getItem copies that map's values into a new item, using the same
 * label-to-JSON-name conversion as the schema so the keys line up. The endpoint, key, model,
 * language and field list are read once in the constructor and shared by all calls.
 */
package org.renrovo.onlinesearch.ai;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.services.IOnlineSearchClient;
import org.renrovo.core.services.OnlineSearchUserError;
import org.renrovo.core.services.OnlineServiceError;
import org.renrovo.core.services.Region;
import org.renrovo.core.services.SearchMode;
import org.renrovo.core.services.SearchTask;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.core.utilities.JsonUtilities;

// The class responsible for interacting with the AI endpoint (OpenAI v1 compatible API).
public class AiSearch extends SearchTask {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(AiSearch.class.getName());

    /**
     * Only goes into the user prompt as the requested maximum; the number of parsed items is not
     * capped in code.
     */
    private static final int MAX_RESULTS = 10;
    /**
     * The connect timeout applies to the shared client; the much longer per-request timeout covers
     * the whole wait for the model's answer, which can take far longer than connecting.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 15;
    private static final int REQUEST_TIMEOUT_SECONDS = 120;

    /**
     * Settings values are captured once at construction, so changing them only affects tasks
     * created afterwards.
     */
    private final String apiKey;
    private final String endpoint;
    private final String model;
    /**
     * English language name from AiServer.getLanguageName, spliced into the system prompt; a null
     * or unknown region gives English.
     */
    private final String language;

    /**
     * One client per task instance, reused by both the schema attempt and the JSON-mode retry.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
            .build();

    private final Gson gson = new Gson();
    private final DcModule module;
    /**
     * Field indices from the module's online_search_retrieved_fields setting; they drive both the
     * schema sent to the endpoint and the mapping in getItem, which keeps the two in step.
     */
    private final int[] fields;

    public AiSearch(IOnlineSearchClient listener, IServer server, SearchMode mode, Region region, String query, Map<String, Object> additionalFilters) {
        // The region is not handed to the base task; it is used only to pick the answer language
        // below.
        super(listener, server, null, mode, query, additionalFilters);
        apiKey = DcSettings.getString("ai_api_key");
        endpoint = DcSettings.getString("ai_end_point");
        model = DcSettings.getString("ai_model");
        language = AiServer.getLanguageName(region);
        // Uses the module index held by the server, which AiServer keeps at -1 until setModule is
        // called.
        module = DcModules.get(getServer().getModule());
        fields = module.getSettings().getIntArray("online_search_retrieved_fields");
    }

    /**
     * Fails fast with a user-facing error, before any request is made, when no API key is
     * configured; both item retrieval paths call it first.
     */
    private void preCheck() throws OnlineSearchUserError {
        if (CoreUtilities.isEmpty(apiKey))
            throw new OnlineSearchUserError(DcResources.getText("msgAiNoApiKeyDefined"));
    }

    @SuppressWarnings("unchecked")
    protected DcObject getItem(Object key, boolean full) throws Exception {
        preCheck();

        // Keys produced by search are maps decoded from the JSON items; any other key yields no
        // item.
        if (!( key instanceof Map<?,?>))
            return null;

        DcObject item = module.getItem();
        Map<?,?> result = (Map<?,?>) key;

        // Walks the same field list used to build the schema, skipping UI-only and unknown fields
        // here as well.
        for (int fieldIdx : fields) {

            DcField field = module.getField(fieldIdx);
            if (field == null || field.isUiOnly()) {
                continue;
            }

            // Same label conversion as buildResponseFormat, so this names the JSON property the
            // model was told to fill.
            String fieldName = JsonUtilities.toJsonField(field.getLabel());

            switch (field.getValueType()) {
                case 0:
                case 11:
                case 20:
                case 22:
                    // Null values, which stand for unknown, are skipped so the item's default
                    // stays in place; any other decoded value is stored as-is.
                    if (result.get(fieldName) != null)
                        item.setValue(fieldIdx, result.get(fieldName));
                    break;
                case 1:
                case 16:
                    // Numbers go through setNumber because Gson decodes every JSON number into a
                    // Double.
                    setNumber(item, result, fieldIdx, fieldName, field.getValueType());
                    break;
                case 8:
                    // A single non-null value becomes one reference for this field.
                    if (result.get(fieldName) != null)
                        item.createReference(fieldIdx, result.get(fieldName));
                    break;
                case 18:
                    // Only a JSON array yields references, one per element; a plain string for
                    // this field is ignored.
                    createReferences(item, result, fieldIdx, fieldName);
                    break;
                default:
                    break;
            }
        }
        return item;
    }

    /**
     * This source offers no lookup by URL; the method always returns null.
     */
    protected DcObject getItem(URL url) throws Exception {
        return null;
    }

    protected Collection<Object> getItemKeys() throws OnlineSearchUserError, OnlineServiceError {
        preCheck();

        try {
            // Schema mode is tried first, and a SchemaNotSupportedException from it triggers
            // exactly one retry in JSON mode; failures of that retry are not retried.
            try {
                return search(true);
            } catch (SchemaNotSupportedException e) {
                // Not every OpenAI-compatible endpoint supports the JSON schema response format.
                // Fall back to plain JSON mode with the schema described in the prompt.
                logger.debug("JSON schema not supported by " + endpoint + ", retrying in JSON mode: " + e.getMessage());
                return search(false);
            }
        } catch (OnlineServiceError | OnlineSearchUserError e) {
            throw e;
        } catch (Exception e) {
            throw new OnlineServiceError("An error occurred while contacting the AI endpoint: " + endpoint, e);
        }
    }

    // Performs the actual request. Throws SchemaNotSupportedException when the endpoint
    // rejects the JSON schema response format, so the caller can fall back to JSON mode.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Collection<Object> search(boolean useSchema) throws Exception {
        Collection<Object> result = new ArrayList<>();

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.addProperty("content", "Please find up to " + MAX_RESULTS + " "
                + module.getObjectNamePlural() + " matching the following: " + getQuery());

        // Built even in JSON mode, because the per-item schema is then copied into the prompt
        // text.
        JsonObject responseFormat = buildResponseFormat();

        // In JSON mode the prompt must carry the schema itself, and the path
        // json_schema.schema.properties.items.items has to match the structure from
        // buildResponseFormat, or the getAsJsonObject chain hits a null and fails.
        String instructions = "You are a helpful research assistant that searches for "
                + DcResources.getText(module.getObjectNamePlural()) + " and always returns valid JSON "
                + "matching the response schema. Only return information you are certain about. If you do "
                + "not know the value of a field, return null for it; never guess or invent values. Return "
                + "dates as yyyy-MM-dd (or yyyy if only the year is known) and numbers without units or text. "
                + "Please return the information in " + language
                + (useSchema
                    ? ""
                    : ". Return only a JSON object without any other text, of the form {\"items\": [ ... ]}, "
                        + "in which every item is an object with the following JSON schema: "
                        + gson.toJson(responseFormat.getAsJsonObject("json_schema")
                            .getAsJsonObject("schema").getAsJsonObject("properties")
                            .getAsJsonObject("items").getAsJsonObject("items")));

        JsonObject sysMessage = new JsonObject();
        sysMessage.addProperty("role", "system");
        sysMessage.addProperty("content", instructions);

        // System instructions go first, followed by the user request.
        JsonArray messages = new JsonArray();
        messages.add(sysMessage);
        messages.add(userMessage);

        JsonObject requestBody = new JsonObject();
        requestBody.addProperty("model", model);
        requestBody.add("messages", messages);
        // A low temperature keeps the answers close to deterministic, which suits factual lookups.
        requestBody.addProperty("temperature", 0.1D);

        // json_schema constrains the answer to the built schema, while json_object only asks for
        // some valid JSON object, which is why the schema is then spelled out in the prompt.
        if (useSchema)
            requestBody.add("response_format", responseFormat);
        else {
            JsonObject jsonMode = new JsonObject();
            jsonMode.addProperty("type", "json_object");
            requestBody.add("response_format", jsonMode);
        }

        // The API key is sent as a bearer token, and the whole exchange, including the model's
        // generation, must finish within REQUEST_TIMEOUT_SECONDS.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(endpoint))
                .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SECONDS))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(requestBody)))
                .build();

        // Blocking call; timeouts and I/O failures surface as exceptions that getItemKeys wraps.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        int status = response.statusCode();

        // 401 or 403 means a bad key and 429 or 402 a rate or billing limit, both shown to the
        // user. A 400 or 422 in schema mode is read as a rejected response_format: a 400 on the
        // first attempt leads to a second request in JSON mode, while a 400 in JSON mode becomes
        // an OnlineServiceError with the body attached.
        if (status == 401 || status == 403) {
            throw new OnlineSearchUserError(DcResources.getText("msgAiInvalidApiKey"));
        } else if (status == 429 || status == 402) {
            throw new OnlineSearchUserError(DcResources.getText("msgAiRateLimit"));
        } else if (status != 200) {
            if (useSchema && (status == 400 || status == 422)) {
                throw new SchemaNotSupportedException("HTTP " + status + ": " + response.body());
            }
            throw new OnlineServiceError(new Exception(
                    "AI API returned HTTP " + status + " from " + endpoint + ": " + response.body()));
        }

        // Envelope parsing sits outside the try below, so a missing choices array or message
        // content is not retried but is wrapped by getItemKeys.
        JsonObject responseJson = JsonParser.parseString(response.body()).getAsJsonObject();
        String content = responseJson.getAsJsonArray("choices").get(0).getAsJsonObject()
                .getAsJsonObject("message").get("content").getAsString();

        // Some models wrap their answer in <think> tags or markdown code fences
        content = cleanContent(content);

        try {
            // Expects an object holding an items array, e.g. {"items": [{...}, {...}]} yields two
            // maps.
            JsonObject contentJson = JsonParser.parseString(content).getAsJsonObject();
            if (!contentJson.has("items") || !contentJson.get("items").isJsonArray())
                throw new IllegalStateException("Response JSON does not contain an 'items' array: " + content);

            JsonArray items = contentJson.getAsJsonArray("items");
            for (JsonElement element : items) {
                // Gson turns each item into a string-keyed map with numbers as Double; these maps
                // are the keys later passed to getItem.
                Map item = gson.fromJson(element, Map.class);
                result.add(item);
            }
        } catch (Exception e) {
            // In schema mode any unreadable content, including the missing-items case thrown just
            // above, is treated like a schema rejection so that JSON mode gets a chance; in JSON
            // mode it is a final error carrying the raw content.
            if (useSchema)
                throw new SchemaNotSupportedException("Unreadable response: " + content);
            throw new OnlineServiceError("Failed to parse the JSON response from " + endpoint + ". Raw content: " + content, e);
        }

        return result;
    }

    // Signals that the endpoint does not support the JSON schema response format.
    private static class SchemaNotSupportedException extends Exception {
        private static final long serialVersionUID = 1L;

        private SchemaNotSupportedException(String message) {
            super(message);
        }
    }

    // Removes reasoning content and markdown code fences from a content string, as some models return them.
    private static String cleanContent(String content) {
        // Removes every think block, across line breaks because of (?s), and non-greedily so that
        // text between two blocks survives.
        String cleaned = content.replaceAll("(?s)<think>.*?</think>", "").trim();
        // A fenced answer is unwrapped by dropping the opening line, with any language tag, and
        // everything from the last fence on: for "```json\n{...}\n```", start is 7, end points at
        // the closing fence, and the result is {...}. Content with no newline or no closing fence
        // is returned unchanged.
        if (cleaned.startsWith("```")) {
            int start = cleaned.indexOf('\n');
            int end = cleaned.lastIndexOf("```");
            if (start > 0 && end > start) {
                cleaned = cleaned.substring(start + 1, end).trim();
            }
        }
        return cleaned;
    }

    // Builds the JSON schema that the OpenAI compatible endpoint is instructed to conform to.
    private JsonObject buildResponseFormat() {
        // Every field becomes a nullable property listed in required, so the model must emit each
        // key but may answer null when unsure.
        JsonObject properties = new JsonObject();
        JsonArray required = new JsonArray();

        // Different labels can convert to the same JSON name; only the first such field gets a
        // property, and empty names are dropped.
        Set<String> usedNames = new HashSet<>();
        for (int fieldIdx : fields) {

            DcField field = module.getField(fieldIdx);
            if (field == null || field.isUiOnly()) {
                continue;
            }

            String fieldName = JsonUtilities.toJsonField(field.getLabel());
            if (fieldName == null || fieldName.trim().isEmpty() || !usedNames.add(fieldName))
                continue;

            // Value types 1, 16 and 20 become nullable numbers, 18 becomes an array of strings,
            // and every other type becomes a nullable string.
            switch (field.getValueType()) {
                case 0:
                case 8:
                case 11:
                case 22:
                    properties.add(fieldName, stringSchema());
                    break;
                case 1:
                case 16:
                case 20:
                    properties.add(fieldName, numberSchema());
                    break;
                case 18:
                    properties.add(fieldName, arraySchema("string"));
                    break;
                default:
                    properties.add(fieldName, stringSchema());
                    break;
            }
            required.add(fieldName);
        }

        // Item objects reject extra properties, and the root is {items: [item, ...]} with items
        // required, which is the shape search parses.
        JsonObject itemSchema = new JsonObject();
        itemSchema.addProperty("type", "object");
        itemSchema.add("properties", properties);
        itemSchema.add("required", required);
        itemSchema.addProperty("additionalProperties", false);

        JsonObject itemsArray = new JsonObject();
        itemsArray.addProperty("type", "array");
        itemsArray.add("items", itemSchema);

        JsonObject rootProperties = new JsonObject();
        rootProperties.add("items", itemsArray);

        JsonArray rootRequired = new JsonArray();
        rootRequired.add("items");

        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", rootProperties);
        schema.add("required", rootRequired);
        schema.addProperty("additionalProperties", false);

        // Wrapped as {type: json_schema, json_schema: {name, schema}}; search reaches into this
        // same structure for the JSON-mode prompt.
        JsonObject jsonSchema = new JsonObject();
        jsonSchema.addProperty("name", "search_results");
        jsonSchema.add("schema", schema);

        JsonObject responseFormat = new JsonObject();
        responseFormat.addProperty("type", "json_schema");
        responseFormat.add("json_schema", jsonSchema);

        return responseFormat;
    }

    // Schema for a string value, which may be null (the model cannot always supply every field)
    private static JsonObject stringSchema() {
        return nullableSchema("string");
    }

    // Schema for a number value, which may be null (the model cannot always supply every field)
    private static JsonObject numberSchema() {
        return nullableSchema("number");
    }

    /**
     * For "string" this yields {"type": ["string", "null"]}, letting null stand for an unknown
     * value.
     */
    private static JsonObject nullableSchema(String type) {
        JsonArray types = new JsonArray();
        types.add(type);
        types.add("null");

        JsonObject s = new JsonObject();
        s.add("type", types);
        return s;
    }

    /**
     * Produces e.g. {"type": "array", "items": {"type": "string"}}; neither the array nor its
     * elements allow null.
     */
    private static JsonObject arraySchema(String itemType) {
        JsonObject items = new JsonObject();
        items.addProperty("type", itemType);

        JsonObject s = new JsonObject();
        s.addProperty("type", "array");
        s.add("items", items);
        return s;
    }

    // Sets a numeric field value, handling both whole numbers and decimals as returned by the AI.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setNumber(DcObject item, Map<?,?> result, int fieldIdx, String key, int valueType) {
        Object raw = result.get(key);
        // An absent or null value leaves the field unset.
        if (raw == null) return;

        try {
            // Type 1 is stored as a long: a Gson value of 3.7 is truncated to 3, and the string "
            // 42 " is trimmed and parsed to 42.
            if (valueType == 1) {
                if (raw instanceof Number)
                    item.setValue(fieldIdx, ((Number) raw).longValue());
                else
                    item.setValue(fieldIdx, Long.valueOf(raw.toString().trim()));
            } else {
                // Type 16 is stored as an int: a Double 2.0 becomes 2, and any other value is
                // parsed from its toString form without trimming.
                if (raw instanceof Double)
                    item.setValue(fieldIdx, ((Double) raw).intValue());
                else
                    item.setValue(fieldIdx, Integer.valueOf(raw.toString()));
            }
        } catch (NumberFormatException e) {
            // Unparseable text such as "about 5" is only logged at debug level, and the field is
            // left empty instead of failing the whole item.
            logger.debug("Cannot parse number for field " + key + ": " + raw, e);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void createReferences(DcObject item, Map<?,?> result, int fieldIdx, String key) {
        Object raw = result.get(key);

        // Each element, a string under the array schema, becomes its own reference; a
        // non-collection value adds nothing.
        if (raw instanceof Collection) {
            for (Object ref : (Collection) raw) {
                item.createReference(fieldIdx, ref);
            }
        }
    }
}
