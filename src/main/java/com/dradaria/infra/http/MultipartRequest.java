package com.dradaria.infra.http;

import java.io.File;
import java.util.HashMap;

/**
 * Multi-part http request wrapper.
 */
public class MultipartRequest extends Request {

    private static final String logTag = MultipartRequest.class.getSimpleName();

    /**
     * Read by HttpClient, which writes all field parts before any file parts.
     */
    protected HashMap<String, String> formFields = new HashMap<>();
    protected HashMap<String, File> files = new HashMap<>();

    /**
     * Multi-part request constructor
     */
    protected MultipartRequest() {
        // The URL starts as null and must be set before the request is sent.
        super(null);
    }

    /**
     * Return the files linked to this request
     * @return Files by form field name
     */
    HashMap<String, File> getFiles() {
        return files;
    }

    /**
     * Return the form fields linked to this request
     * @return Form field values by name
     */
    HashMap<String, String> getFormFields() {
        return formFields;
    }
}
