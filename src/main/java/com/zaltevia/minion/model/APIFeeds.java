package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Each field holds one string value from the JSON object under the key in its annotation. Keys not
 * listed here are skipped and do not fail deserialization. Renaming a Java field is harmless, but
 * the annotation keys must match the feed exactly.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class APIFeeds {
    @JsonProperty("FileList")
    private String fileList;
    
    @JsonProperty("FileDetails")
    private String fileDetails;
    
    @JsonProperty("CategoryList")
    private String categories;
    
    @JsonProperty("ListFiles")
    private String listFiles;



    /***
     * @return the fileList
     */
    public String getFileList() {
        return fileList;
    }

    /***
     * @param fileList the fileList to set
     */
    public void setFileList(String fileList) {
        this.fileList = fileList;
    }

    /***
     * @return the fileDetails
     */
    public String getFileDetails() {
        return fileDetails;
    }

    /***
     * @param fileDetails the fileDetails to set
     */
    public void setFileDetails(String fileDetails) {
        this.fileDetails = fileDetails;
    }

    /***
     * @return the categories
     */
    public String getCategories() {
        return categories;
    }

    /***
     * @param categories the categories to set
     */
    public void setCategories(String categories) {
        this.categories = categories;
    }

    /***
     * @return the listFiles
     */
    public String getListFiles() {
        return listFiles;
    }

    /***
     * @param listFiles the listFiles to set
     */
    public void setListFiles(String listFiles) {
        this.listFiles = listFiles;
    }

}
