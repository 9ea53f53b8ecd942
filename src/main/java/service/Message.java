/*
 * Holds the text of one reply line, sent URL-encoded by AbstractService.
 */
package service;

public class Message {

    private String content;

    public Message(String content) {
        assert content != null;
        this.content = content;
    }

    public String getContent() {
        return this.content;
    }

}
