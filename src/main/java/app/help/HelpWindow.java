/*
 * Adds nothing to MessageCatalog; the empty constructor implicitly calls its no-argument
 * constructor.
 */
package app.help;

import messages.MessageCatalog;

public class HelpWindow extends MessageCatalog {

    public HelpWindow(){
    }
}
