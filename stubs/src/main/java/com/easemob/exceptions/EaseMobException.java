// Stand-in for the EaseMob chat SDK's checked exception, thrown when creating a chat account fails.
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    private static final long serialVersionUID = 1L;

    public EaseMobException(String message) {
        super(message);
    }
}
