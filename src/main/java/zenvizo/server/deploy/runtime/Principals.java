package zenvizo.server.deploy.runtime;

/**
 * The principals of the server (conf/principals.xml): groups and users.
 */
public class Principals {

    Group[] group = new Group[0];
    User[] user = new User[0];

    public Group[] getGroup() {
        return group;
    }

    public void setGroup(Group[] group) {
        this.group = group;
    }

    public User[] getUser() {
        return user;
    }

    public void setUser(User[] user) {
        this.user = user;
    }

    /**
     * The group of that name, or null.
     */
    public Group getGroup(String name) {
        for (int i = 0; group != null && i < group.length; i++) {
            if (name.equals(group[i].getName())) {
                return group[i];
            }
        }
        return null;
    }

    /**
     * The user of that name, or null.
     */
    public User getUser(String name) {
        for (int i = 0; user != null && i < user.length; i++) {
            if (name.equals(user[i].getName())) {
                return user[i];
            }
        }
        return null;
    }
}
