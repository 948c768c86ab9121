/*
 * Holds the logged-in user as a lazily created singleton; setting a non-null user also passes its
 * login to NotificationService.
 */
package by.telvavan.dpu.service;

import by.telvavan.ssf.flk.models.User;

public class CurrentUserService {

    private static volatile CurrentUserService instance;

    private User currentUser;

    private CurrentUserService() {
    }

    public static CurrentUserService getInstance() {
        CurrentUserService localInstance = instance;

        if (localInstance == null) {
            // Locks on the CurrentOrganizationService class object, so both singletons share one
            // monitor during creation.
            synchronized (CurrentOrganizationService.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CurrentUserService();
                }
            }
        }
        return localInstance;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
        // Setting null clears the user without any notification call.
        if(this.currentUser != null) {
            NotificationService.getInstance().login(currentUser.getLogin());
        }
    }
}
