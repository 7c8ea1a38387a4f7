/*
 * Extends MessageCatalog, passing "Online Help" to its constructor, and owns one RequestParameters
 * created at construction.
 */
package app.help;

import requests.RequestParameters;
import messages.MessageCatalog;

public class OnlineHelpWindow extends  MessageCatalog{

    private RequestParameters model ;

    public OnlineHelpWindow(){
        super("Online Help");
        model= new RequestParameters();
    }

    /**
     * Returns the same instance on every call.
     */
    public RequestParameters getModel() { return model;
    }
}
