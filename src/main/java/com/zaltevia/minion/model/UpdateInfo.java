/*
 * Jackson binding for GlobalConfig's "UpdateInfo" object, reading "Client" and "Libs" keys, both
 * as Client objects of the same shape; unknown keys are skipped.
 */
package com.zaltevia.minion.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class UpdateInfo
{

    @JsonProperty("Client")
    private Client client;
    
    @JsonProperty("Libs")
    private Client libs;


    public Client getClient()
    {
        return client;
    }


    public void setClient(Client client)
    {
        this.client = client;
    }


    public Client getLibs()
    {
        return libs;
    }


    public void setLibs(Client libs)
    {
        this.libs = libs;
    }


}
