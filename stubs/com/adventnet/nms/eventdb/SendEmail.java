/* Stand-in for the server's mail service (loaded by name): it logs the mail it is asked to send. */
package com.adventnet.nms.eventdb;

import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendEmail {

    private static final Logger LOGGER = Logger.getLogger(SendEmail.class.getName());

    public void sendMail(String message, String toAddress, String fromAddress, Properties mailProps, String subject,
            String[] attachments, String contentType, String charset) {
        LOGGER.log(Level.INFO, "sendMail() :: subject :: {0}, to :: {1}, from :: {2}, message :: {3}, properties :: {4}, attachments :: {5}, contentType :: {6}, charset :: {7}",
                new Object[]{subject, toAddress, fromAddress, message, mailProps, Arrays.toString(attachments), contentType, charset});
    }
}
