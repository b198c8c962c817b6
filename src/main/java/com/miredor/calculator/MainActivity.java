/*
 * Runs a button-driven calculator screen: each key press edits the expression text in inputString,
 * and "=" evaluates that text with a Rhino JavaScript script engine and writes the outcome to
 * resultString. Every key goes through onClick, which gives vibration and sound feedback and then
 * calls one editing helper. Each helper classifies the last character with getLastCharState to
 * decide whether to append, replace or refuse, and returns whether the text changed. The helpers
 * share dotUsed and openParenthesis, and calculate shares equalClicked and lastExpression with
 * onClick so that a repeated "=" appends the previous trailing operation.
 */
package com.miredor.calculator;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * One instance is both the click and the touch listener for all twenty keys, so onClick tells keys
 * apart only by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Categories that getLastCharState returns for a single character; any other character maps to
     * -1.
     */
    private static final int IS_NUMBER = 0;
    private static final int IS_OPERAND = 1;
    private static final int IS_OPEN_PARENTHESIS = 2;
    private static final int IS_CLOSE_PARENTHESIS = 3;
    private static final int IS_DOT = 4;
    /**
     * True when the number being typed already holds a dot, so addDot refuses a second one;
     * appending an operator or parenthesis and clearing reset it, and back updates it when it
     * deletes a digit, operator, ")" or dot.
     */
    private boolean dotUsed = false;
    /**
     * Count of "(" not yet matched by ")"; addParenthesis closes a group only while it is above
     * zero, and back moves it when it deletes either parenthesis.
     */
    private int openParenthesis = 0;
    /**
     * Set after "=" evaluates without error, including a division by zero, and cleared by clear
     * and by any helper call that reports a change; while set, the next "=" appends lastExpression
     * to the input.
     */
    private boolean equalClicked = false;
    /**
     * Trailing operator and operand of the last expression evaluated while equalClicked was unset,
     * for example "+3" from "2+3".
     */
    private String lastExpression = "";

    ScriptEngine scriptEngine;
    Vibrator vibrator;
    /**
     * Recreated on every click after the previous player is released.
     */
    MediaPlayer clickSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Rhino is asked for by engine name; calculate uses it to evaluate the expression text as
        // JavaScript.
        scriptEngine = new ScriptEngineManager().getEngineByName("rhino");
        // Views, vibrator and the first sound must be looked up before listeners are attached,
        // because onClick uses them without null checks.
        initializeViewVariables();
        setOnClickListeners();
        setOnTouchListener();
    }

    // view variable declaration
    Button number1,
            number2,
            number3,
            number4,
            number5,
            number6,
            number7,
            number8,
            number9,
            number0,
            dot,
            parentheses,
            percentage;
    Button equalTo,
            add,
            subtract,
            divide,
            multiply;
    Button clear;
    Button back;

    TextView inputString;
    TextView resultString;

    @Override
    public void onClick(View view) {

        // The old player is released before a new one is created and started, so a new sound
        // begins on every press.
        vibrator.vibrate(100);
        clickSound.release();
        clickSound = MediaPlayer.create(this, R.raw.click);
        clickSound.start();

        // Each editing branch clears equalClicked only when its helper returns true, so a key
        // whose helper returns false leaves a pending repeat of "=" as it was.
        switch (view.getId()) {
            case R.id.number0:
                if (addNumber("0")) {
                    equalClicked = false;
                }
                break;
            case R.id.number1:
                if (addNumber("1")) {
                    equalClicked = false;
                }
                break;
            case R.id.number2:
                if (addNumber("2")) {
                    equalClicked = false;
                }
                break;
            case R.id.number3:
                if (addNumber("3")) {
                    equalClicked = false;
                }
                break;
            case R.id.number4:
                if (addNumber("4")) {
                    equalClicked = false;
                }
                break;
            case R.id.number5:
                if (addNumber("5")) {
                    equalClicked = false;
                }
                break;
            case R.id.number6:
                if (addNumber("6")) {
                    equalClicked = false;
                }
                break;
            case R.id.number7:
                if (addNumber("7")) {
                    equalClicked = false;
                }
                break;
            case R.id.number8:
                if (addNumber("8")) {
                    equalClicked = false;
                }
                break;
            case R.id.number9:
                if (addNumber("9")) {
                    equalClicked = false;
                }
                break;
            case R.id.dot:
                if (addDot()) {
                    equalClicked = false;
                }
                break;
            case R.id.plus:
                if (addOperand("+")) {
                    equalClicked = false;
                }
                break;
            case R.id.minus:
                if (addOperand("-")) {
                    equalClicked = false;
                }
                break;
            case R.id.divide:
                if (addOperand("/")) {
                    equalClicked = false;
                }
                break;
            case R.id.multiply:
                if (addOperand("*")) {
                    equalClicked = false;
                }
                break;
            case R.id.percentage:
                if (addOperand("%")) {
                    equalClicked = false;
                }
                break;
            case R.id.parenthesis:
                if (addParenthesis()) {
                    equalClicked = false;
                }
                break;
            case R.id.back:
                if (back()) {
                    equalClicked = false;
                }
                break;
            // Clear shows "0" rather than an empty string; addNumber then replaces that lone "0"
            // with the first digit pressed.
            case R.id.clear:
                inputString.setText("0");
                resultString.setText("0");
                openParenthesis = 0;
                dotUsed = false;
                equalClicked = false;
                break;
            case R.id.equalTo:
                // Empty input is never evaluated, so calculate and saveLastExpression can rely on
                // at least one character.
                if (inputString.getText().toString() != null && !inputString.getText().toString().equals("")) {
                    calculate(inputString.getText().toString());
                }
                break;
        }
    }

    /**
     * Tints a key red while pressed and removes the tint on release. Returning false leaves the
     * event unconsumed, so the button's own handling still runs and onClick still fires.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                v.getBackground().clearColorFilter();
                v.invalidate();
                break;
        }
        return false;
    }

    private void initializeViewVariables() {
        number0 = findViewById(R.id.number0);
        number1 = findViewById(R.id.number1);
        number2 = findViewById(R.id.number2);
        number3 = findViewById(R.id.number3);
        number4 = findViewById(R.id.number4);
        number5 = findViewById(R.id.number5);
        number6 = findViewById(R.id.number6);
        number7 = findViewById(R.id.number7);
        number8 = findViewById(R.id.number8);
        number9 = findViewById(R.id.number9);
        clear = findViewById(R.id.clear);
        parentheses = findViewById(R.id.parenthesis);
        back = findViewById(R.id.back);
        add = findViewById(R.id.plus);
        subtract = findViewById(R.id.minus);
        divide = findViewById(R.id.divide);
        multiply = findViewById(R.id.multiply);
        percentage = findViewById(R.id.percentage);
        dot = findViewById(R.id.dot);
        equalTo = findViewById(R.id.equalTo);
        inputString = findViewById(R.id.inputString);
        resultString = findViewById(R.id.result);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        clickSound = MediaPlayer.create(this, R.raw.click);
    }

    private void setOnClickListeners() {
        number0.setOnClickListener(this);
        number1.setOnClickListener(this);
        number2.setOnClickListener(this);
        number3.setOnClickListener(this);
        number4.setOnClickListener(this);
        number5.setOnClickListener(this);
        number6.setOnClickListener(this);
        number7.setOnClickListener(this);
        number8.setOnClickListener(this);
        number9.setOnClickListener(this);
        clear.setOnClickListener(this);
        parentheses.setOnClickListener(this);
        back.setOnClickListener(this);
        add.setOnClickListener(this);
        subtract.setOnClickListener(this);
        divide.setOnClickListener(this);
        multiply.setOnClickListener(this);
        percentage.setOnClickListener(this);
        dot.setOnClickListener(this);
        equalTo.setOnClickListener(this);
    }

    private void setOnTouchListener() {
        number0.setOnTouchListener(this);
        number1.setOnTouchListener(this);
        number2.setOnTouchListener(this);
        number3.setOnTouchListener(this);
        number4.setOnTouchListener(this);
        number5.setOnTouchListener(this);
        number6.setOnTouchListener(this);
        number7.setOnTouchListener(this);
        number8.setOnTouchListener(this);
        number9.setOnTouchListener(this);
        clear.setOnTouchListener(this);
        parentheses.setOnTouchListener(this);
        back.setOnTouchListener(this);
        add.setOnTouchListener(this);
        subtract.setOnTouchListener(this);
        divide.setOnTouchListener(this);
        multiply.setOnTouchListener(this);
        percentage.setOnTouchListener(this);
        dot.setOnTouchListener(this);
        equalTo.setOnTouchListener(this);
    }

    /**
     * Appends a digit according to the last character: a lone "0" is replaced, so "0" then "7"
     * gives "7"; after a digit, operator, "(" or dot the digit is appended; empty text just takes
     * it. An unknown last character refuses the input and returns false.
     */
    private boolean addNumber(String digit) {
        boolean changed = true;
        if (inputString.getText().length() > 0) {
            String lastDigit = inputString.getText().charAt(inputString.getText().length() - 1) + "";
            int lastDigitState = getLastCharState(lastDigit);
            if (inputString.getText().length() == 1 && lastDigitState == IS_NUMBER && lastDigit.equals("0")) {
                inputString.setText(digit);
            } else if (lastDigitState == IS_OPEN_PARENTHESIS) {
                inputString.setText(inputString.getText() + digit);
            } else if (lastDigitState == IS_CLOSE_PARENTHESIS || lastDigit.equals("%")) {
                inputString.setText(inputString.getText() + "*" + digit);
            } else if (lastDigitState == IS_NUMBER || lastDigitState == IS_OPERAND || lastDigitState == IS_DOT) {
                inputString.setText(inputString.getText() + digit);
            } else {
                changed = false;
            }
        } else {
            inputString.setText(inputString.getText() + digit);
        }
        return changed;
    }

    private boolean addOperand(String operand) {
        boolean changed = false;
        if (inputString.getText().length() > 0) {
            String lastOperand = inputString.getText().charAt(inputString.getText().length() - 1) + "";

            // A trailing +, -, * or / is swapped for the new operator instead of stacking, so "5+"
            // then "*" gives "5*", and this returns false. A trailing "%" is not in this list, so
            // "5%" then "+" gives "5%+".
            if (lastOperand.equals("+") || lastOperand.equals("-") || lastOperand.equals("*") || lastOperand.equals("/")) {
                inputString.setText(inputString.getText().toString().substring(0, inputString.getText().length() - 1) + operand);
                return false;
            } else if (operand.equals("%") && getLastCharState(lastOperand) == IS_NUMBER) {
                inputString.setText(inputString.getText() + operand);
                dotUsed = false;
                equalClicked = false;
                changed = true;
            } else if (!operand.equals("%")) {
                inputString.setText(inputString.getText() + operand);
                dotUsed = false;
                equalClicked = false;
                changed = true;
            }
        } else {
            Toast.makeText(getApplicationContext(), "Wrong Format !! Please Use any number before operand", Toast.LENGTH_LONG).show();
        }
        return changed;
    }

    /**
     * Adds a decimal point only when the current number has none. Empty text or a trailing
     * operator gets a leading zero, so "3+" gives "3+0."; a trailing digit gets just "."; after a
     * parenthesis or dot nothing changes.
     */
    private boolean addDot() {
        boolean changed = false;
        if (inputString.getText().length() == 0) {
            inputString.setText("0" + ".");
            dotUsed = true;
            changed = true;
        } else if (!dotUsed) {
            if (getLastCharState(inputString.getText().charAt(inputString.getText().length() - 1) + "") == IS_OPERAND) {
                inputString.setText(inputString.getText() + "0" + ".");
                dotUsed = true;
                changed = true;
            } else if (getLastCharState(inputString.getText().charAt(inputString.getText().length() - 1) + "") == IS_NUMBER) {
                inputString.setText(inputString.getText() + ".");
                dotUsed = true;
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Deletes the last character and repairs the shared state for what was removed; a single
     * remaining character becomes "0" with all state reset, and an unknown last character returns
     * false.
     */
    private boolean back() {
        int length = inputString.getText().length();
        // The last character is read before the length is checked, so the text must not be empty
        // here; clear and the single-character branch both leave "0".
        int lastDigitState = getLastCharState(inputString.getText().charAt(inputString.getText().length() - 1) + "");
        if (length == 1) {
            inputString.setText("0");
            openParenthesis = 0;
            dotUsed = false;
            equalClicked = false;
        } else if (length > 1 && (lastDigitState == IS_OPERAND || lastDigitState == IS_NUMBER)) {
            inputString.setText(inputString.getText().toString().substring(0, length - 1));
            // The regex matches when the text ends in a dot followed only by digits, so deleting
            // "+" from "1.25+" leaves "1.25" with dotUsed true.
            dotUsed = inputString.getText().toString().matches(".*\\.\\d*");
            equalClicked = false;
        } else if (length > 1 && lastDigitState == IS_OPEN_PARENTHESIS) {
            inputString.setText(inputString.getText().toString().substring(0, length - 1));
            openParenthesis--;
            equalClicked = false;
        } else if (length > 1 && lastDigitState == IS_CLOSE_PARENTHESIS) {
            inputString.setText(inputString.getText().toString().substring(0, length - 1));
            openParenthesis++;
            dotUsed = inputString.getText().toString().matches(".*\\.\\d*");
            equalClicked = false;
        } else if (length > 1 && lastDigitState == IS_DOT) {
            inputString.setText(inputString.getText().toString().substring(0, length - 1));
            dotUsed = false;
            equalClicked = false;
        } else {
            return false;
        }
        return true;
    }

    /**
     * One key both opens and closes groups, chosen from openParenthesis and the last character.
     */
    private boolean addParenthesis() {
        int length = inputString.getText().length();
        if (length == 0) {
            inputString.setText(inputString.getText() + "(");
            dotUsed = false;
            openParenthesis++;
        } else if (openParenthesis > 0 && length > 0) {
            int lastOperandState = getLastCharState(inputString.getText().charAt(length - 1) + "");
            // With groups open, a digit or ")" closes one and "(" or an operator opens another, so
            // "(2+3" gives "(2+3)" and "(2+" gives "(2+("; after a dot or unknown character
            // nothing changes.
            switch (lastOperandState) {
                case IS_NUMBER:
                    inputString.setText(inputString.getText() + ")");
                    openParenthesis--;
                    dotUsed = false;
                    break;
                case IS_CLOSE_PARENTHESIS:
                    inputString.setText(inputString.getText() + ")");
                    openParenthesis--;
                    dotUsed = false;
                    break;
                case IS_OPEN_PARENTHESIS:
                    inputString.setText(inputString.getText() + "(");
                    openParenthesis++;
                    dotUsed = false;
                    break;
                case IS_OPERAND:
                    inputString.setText(inputString.getText() + "(");
                    openParenthesis++;
                    dotUsed = false;
                    break;
                default:
                    return false;
            }
        } else if (openParenthesis == 0 && length > 0) {
            // With no group open, anything but an operator gets an implicit multiplication, so "5"
            // gives "5*(" and "(2)" gives "(2)*("; "%" counts as an operator, so "50%" gives
            // "50%(".
            if (getLastCharState(inputString.getText().charAt(length - 1) + "") == IS_OPERAND) {
                inputString.setText(inputString.getText() + "(");
                dotUsed = false;
                openParenthesis++;
            } else {
                inputString.setText(inputString.getText() + "*(");
                dotUsed = false;
                openParenthesis++;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Integer.parseInt accepts a lone digit and throws for a lone sign or any other symbol, so "+"
     * and "-" fall through to the operator check.
     */
    private int getLastCharState(String c) {
        int state = IS_NUMBER;
        try {
            Integer.parseInt(c);
            state = IS_NUMBER;
        } catch (NumberFormatException e) {
            if (c.equals("+") || c.equals("-") || c.equals("*") || c.equals("/") || c.equals("%")) {
                state = IS_OPERAND;
            } else if (c.equals("(")) {
                state = IS_OPEN_PARENTHESIS;
            } else if (c.equals(")")) {
                state = IS_CLOSE_PARENTHESIS;
            } else if (c.equals(".")) {
                state = IS_DOT;
            } else {
                state = -1;
            }
        }
        return state;
    }


    /**
     * Evaluates, shows the result and arms repeat mode. After "2+3" shows 5, a second "="
     * evaluates "2+3+3"; since inputString is not changed here, each further "=" evaluates that
     * same expression again.
     */
    private void calculate(String input) {
        String result = "";
        String expression = input;
        try {
            if (equalClicked) {
                expression += lastExpression;
            } else {
                // Saved before evaluation, so lastExpression is updated even when the expression
                // then fails.
                saveLastExpression(expression);
            }
            // "%" becomes "/100", "x" becomes "*" and any non-ASCII character becomes "/", so
            // "50%*2" is evaluated as "50/100*2", which is 1.
            result = scriptEngine.eval(expression.replaceAll("%", "/100").replaceAll("x", "*")
                    .replaceAll("[^\\x00-\\x7F]", "/")).toString();
            // throws if the result is not a number; division by zero gives "Infinity" or
            // "-Infinity", handled below
            if (!result.endsWith("Infinity")) {
                new BigDecimal(result);
            }
            // Reached only when eval and the number check succeed, so a syntax error or
            // non-numeric result leaves equalClicked unchanged, while an infinite result still
            // sets it.
            equalClicked = true;

        } catch (Exception e) {
            // Any failure ends here without touching resultString.
            Toast.makeText(getApplicationContext(), "Wrong Format", Toast.LENGTH_SHORT).show();
            return;
        }

        if (result.endsWith("Infinity")) {
            Toast.makeText(getApplicationContext(), "Division by zero is not allowed", Toast.LENGTH_SHORT).show();
            // On division by zero the raw input is shown, without the "= " prefix.
            resultString.setText(input);
        } else {
            // Strips trailing zeros and a bare trailing dot from a decimal: "5.0" becomes "5" and
            // "2.50" becomes "2.5". A whole number, such as "10", or one in exponent notation, such
            // as "1.0E-10", is shown as it is.
            if (result.contains(".") && !result.contains("E")) {
                result = result.replaceAll("\\.?0*$", "");
            }
            resultString.setText("= " + result);
        }
    }

    /**
     * Extracts the trailing operation of exp into lastExpression so "=" can repeat it. Only inputs
     * of two or more characters ending in ")" or a digit are handled; for any other input
     * lastExpression keeps its earlier value.
     */
    private void saveLastExpression(String exp) {
        String lastDigit = exp.charAt(exp.length() - 1) + "";
        int currentState = IS_NUMBER;
        if (exp.length() > 1) {
            if (lastDigit.equals(")")) {
                lastExpression = ")";
                int unclosedGroups = 1;
                // Walks left while unclosedGroups counts ")" groups, copying each character. Once
                // the matching "(" is reached, the next operator to its left is prepended. For
                // example, "2*(1+4)" gives "*(1+4)".
                for (int i = exp.length() - 2; i >= 0; --i) {
                    if (unclosedGroups > 0) {
                        String currentValue = exp.charAt(i) + "";
                        if (currentValue.equals(")")) {
                            unclosedGroups++;
                        } else if (currentValue.equals("(")) {
                            unclosedGroups--;
                        }
                        lastExpression = currentValue + lastExpression;
                        continue;
                    }
                    currentState = getLastCharState(exp.charAt(i) + "");
                    if (currentState == IS_OPERAND) {
                        lastExpression = exp.charAt(i) + lastExpression;
                        break;
                    } else {
                        // A non-operator left of the group empties lastExpression and the walk
                        // goes on, so it stays "" unless an operator appears further left; a group
                        // starting at index 0 is kept whole, so "(1+4)" gives "(1+4)".
                        lastExpression = "";
                    }
                }
            } else if (getLastCharState(lastDigit) == IS_NUMBER) {
                // Collects trailing digits and dots back to the nearest operator, which is kept,
                // so "2*1.5" gives "*1.5"; parentheses are skipped without being copied, so "2*(5"
                // gives "*5".
                lastExpression = lastDigit;
                for (int i = exp.length() - 2; i >= 0; --i) {
                    String currentValue = exp.charAt(i) + "";
                    currentState = getLastCharState(currentValue);
                    if (currentState == IS_NUMBER || currentState == IS_DOT) {
                        lastExpression = currentValue + lastExpression;
                    } else if (currentState == IS_OPERAND) {
                        lastExpression = currentValue + lastExpression;
                        break;
                    }
                    // Reaching index 0 without an operator empties lastExpression, so "12" and
                    // "(5" both give ""; an operator at index 0 breaks out before this test, so
                    // "-5" gives "-5".
                    if (i == 0) {
                        lastExpression = "";
                    }
                }
            }
        }
    }
}
