package by.telvavan.ssf.flk.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the program with the roles ("HR", "ACC") that open its parts.
 */
@Getter
@Setter
public class User {

    private Integer id;
    private String userName;
    private String login;
    private String password;
    private boolean passwordEnabled;
    private boolean accessToAll;
    /**
     * Never null on a new user: the user editor fills it.
     */
    private List<String> roles = new ArrayList<>();
}
