/*
 * Sample class whose fields, parameter and method the tests type expressions against.
 */
package demo;

public class Account {

  private int balance;

  private String note;

  public void deposit(int amount, String memo) {
    balance += amount;
  }

  public boolean isOpen() {
    return balance >= 0;
  }
}
