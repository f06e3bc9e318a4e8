/*
 * Holds one chat turn as a role and its text, set once in the constructor and only read
 * afterwards.
 */
package viper.llm.config;

public class ChatMessage {

    private String role;
    private String content;

    public ChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public String getRole() { return role; }
    public String getContent() { return content; }
}
