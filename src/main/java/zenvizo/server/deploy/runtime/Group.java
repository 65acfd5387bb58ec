package zenvizo.server.deploy.runtime;

/**
 * A group of principals and the names of its members.
 */
public class Group {

    String name;
    String[] member = new String[0];

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String[] getMember() {
        return member;
    }

    public void setMember(String[] member) {
        this.member = member;
    }

}
