/*
 * Region error codes, each with a fixed message set at declaration and a description that can be
 * set later.
 */
package com.evdenor.manager;

public enum PIORegionException {

    ERROR_MISSING_CALLBACK("Region Callback missing"),
    ERROR_INVALID_DATA("Region data invalid"),
    ERROR_MANDATORY_PARAMS_MISSING("Mandatory parameters are missing"),
    ERROR_INVALID_CUSTOM_PARAM_COUNT("Custom Parameters should be less than 5"),
    ERROR_EMPTY_REGION_OBJECT("Region object should not be empty"),
    ERROR_INVALID_RESPONSE_STATUS("Invalid Server Response"),
    ERROR_INVALID_STRING_LENGTH("Maximum String length allowed is 256");


    private String errorMessage;
    /**
     * Null until setErrorDescription runs; the value is shared by every user of that constant.
     */
    private String errorDescription;

    PIORegionException(String exception){
        errorMessage = exception;
    }

    public String getErrorMessage(){
        return errorMessage;
    }

    public String getErrorDescription(){
        return errorDescription;
    }

    protected void  setErrorDescription(String value){
        errorDescription = value;
    }
}
