/*
 * Builds a registration form from FXML, fetches a registration descriptor and a captcha image from
 * the server, checks the input as fields lose focus, and posts the form as JSON. Construction
 * loads the FXML, which calls initialize; initialize runs getRegistration once and wires the
 * handlers, so the first network fetch happens inside the constructor. The focus listeners update
 * five boolean flags and call checkErrorText, which turns those flags into one message and
 * matching field styles. All requests share one cookie store through localContext, so cookies set
 * while fetching the descriptor and captcha are sent back with the final post.
 */
package com.zaltevia.minion.controller;

import com.zaltevia.minion.model.Registration;
import com.zaltevia.minion.model.RegistrationError;
import com.zaltevia.minion.model.RegistrationResponse;
import com.zaltevia.minion.util.FeedClient;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class RegisterPane extends StackPane {
    private static final Logger logger = Logger.getLogger(RegisterPane.class.getName());

    @FXML
    private TextField emailTextField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private TextField emailConfirmTextField;
    @FXML
    private PasswordField passwordConfirmField;
    @FXML
    private Button registerButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Label errorLabel;
    @FXML
    private ImageView captchaImageView;
    @FXML
    private TextField answerTextField;
    @FXML
    private Hyperlink reloadHyperlink;

    /**
     * Only the focus-lost listeners write these flags, and checkErrorText reads them. The valid
     * flags start false, so a field that has never lost focus still counts as invalid.
     */
    private boolean emailMismatch = false;
    private boolean passwordMismatch = false;
    private boolean emailValid = false;
    private boolean passwordValid = false;
    private boolean answerValid = false;

    private final static Pattern emailPattern = Pattern.compile(".+\\@.+\\..+");
    private Registration registration;

    /**
     * One cookie store lasts for the pane's lifetime, and each request binds it into localContext,
     * so the descriptor, captcha and post requests all see the same cookies.
     */
    private CookieStore cookieStore = new BasicCookieStore();
    private HttpContext localContext = new BasicHttpContext();

    /**
     * Each helper here removes both classes before adding one, so it leaves at most one of them on
     * a field.
     */
    public static final String INPUT_MISMATCH_CLASS = "inputmismatch";
    public static final String INPUT_MATCH_CLASS = "inputmatch";

    public RegisterPane() {
        // The FXML uses this pane as both root and controller, so its fx:id nodes are injected
        // into the @FXML fields and initialize runs during load.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/com/zaltevia/minion/fxml/RegisterPane.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException ex) {
            // A failed load is only logged. The @FXML fields then stay null, and any later use of
            // them throws a NullPointerException.
            logger.log(Level.SEVERE, "Loader failed: ", ex);
        }
    }
    
    @FXML
    private void initialize() {
        // This runs during the FXML load, after injection, so registerButton and captchaImageView
        // already exist when getRegistration uses them.
        getRegistration();
        
        // A reload fetches a fresh descriptor and captcha and replaces registration when the fetch
        // succeeds; it leaves the typed answer as it is.
        reloadHyperlink.setOnAction(event -> {
            getRegistration();
        });

        /*
        * The confirmation and validity checks run when a field loses focus.
        */
        emailConfirmTextField.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused) {
                emailMismatch = styleFields(emailConfirmTextField, emailTextField);

                Matcher emailMatcher = emailPattern.matcher(emailConfirmTextField.getText());
                emailValid = emailMatcher.find();

                checkErrorText();
            }
        });

        passwordConfirmField.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused) {
                passwordMismatch = styleFields(passwordConfirmField, passwordField);
                // Emptiness is tested on the untrimmed confirmation, so a confirmation of two
                // spaces with an empty password gives no mismatch, because styleFields trims both,
                // and still counts as valid.
                passwordValid = !passwordConfirmField.getText().isEmpty();

                checkErrorText();
            }
        });

        answerTextField.focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused) {
                // The text is trimmed, so a whitespace-only answer is invalid; styleField repeats
                // the same test to set the field's style.
                answerValid = !answerTextField.getText().trim().isEmpty();

                styleField(answerTextField);
                checkErrorText();
            }
        });

        // Cancel calls MinionController.closeTopDialog without sending anything.
        cancelButton.setOnAction(event -> MinionController.closeTopDialog());

        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        registerButton.setOnAction(event -> {
            // All request and response handling runs inside this handler, so the click does not
            // return until the server answers or the call fails. Register is disabled while
            // registration is null, so registration is set here.
            HttpClient client = FeedClient.getClient();
            HttpPost post = new HttpPost(registration.getPostUrl());
            HttpResponse response = null;

            // The original email and password fields are sent, not the confirmations, and the
            // validation flags are not consulted, so a click posts whatever is typed.
            registration.setEmail(emailTextField.getText());
            registration.setPassword(passwordField.getText());
            registration.setAnswer(answerTextField.getText());

            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            ObjectMapper mapper = new ObjectMapper();

            try {
                post.setEntity(new StringEntity(mapper.writeValueAsString(registration), ContentType.APPLICATION_JSON));
                // If building the entity or executing the request throws, response stays null and
                // the click ends after the log entry, with no message on screen.
                response = client.execute(post, localContext);
            } catch (IOException ex) {
                Logger.getLogger(RegisterPane.class.getName()).log(Level.SEVERE, null, ex);
            }

            if (response != null) {
                // Only status 201 counts as success. The body is parsed as a RegistrationResponse,
                // and the dialog closes even if that parse fails.
                if (response.getStatusLine().getStatusCode() == 201) {
                    RegistrationResponse rr = null;
                    try {
                        rr = mapper.readValue(response.getEntity().getContent(), RegistrationResponse.class);
                    } catch (IOException ex) {
                        Logger.getLogger(RegisterPane.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    MinionController.closeTopDialog();
                } else {
                    // Any other status is read as a RegistrationError and shown in an error pane
                    // on the root pane; a body that is not one shows the status line instead. The
                    // registration dialog stays open.
                    RegistrationError re = null;
                    try {
                        re = mapper.readValue(response.getEntity().getContent(), RegistrationError.class);
                    } catch (IOException ex) {
                        Logger.getLogger(RegisterPane.class.getName()).log(Level.SEVERE, null, ex);
                    }

                    StandardErrorPane sep = new StandardErrorPane();
                    sep.getErrorTextArea().setText(re != null ? re.getErrorMsg() : "Registration failed: " + response.getStatusLine());
                    MinionController.getRootPane().getChildren().add(sep);
                }
            }
        });
        
    }
    
    /**
     * Fetches the registration descriptor, then the captcha image from the URL it carries. If the
     * first request fails, registration keeps its previous value; with none yet, there is no
     * captcha and Register stays disabled until a reload gets one.
     */
    private void getRegistration() {
        HttpClient client = FeedClient.getClient();
        HttpGet get = new HttpGet(MinionController.getGlobalConfig().getLoginConfig().getCasRegistration());
        HttpResponse response = null;

        // This binds the pane's cookie store, so any cookies the descriptor response sets are
        // stored and then sent with the captcha request and the later post.
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        try {
            response = client.execute(get, localContext);
        } catch (IOException ex) {
            Logger.getLogger(RegisterPane.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        ObjectMapper mapper = new ObjectMapper();
        // This lets a single JSON value be read where Registration declares an array or
        // collection, as a one-element one.
        mapper.configure(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

        if (response != null) {
            try {
                registration = mapper.readValue(response.getEntity().getContent(), Registration.class);
            } catch (IOException ex) {
                Logger.getLogger(RegisterPane.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        registerButton.setDisable(registration == null);
        if (registration == null) {
            return;
        }

        // The captcha request reuses the same client and context. If it throws or returns no
        // entity, the image view keeps its previous image.
        get = new HttpGet(registration.getCaptchaUrl());

        try {
            response = client.execute(get, localContext);
            HttpEntity entity = response.getEntity();

            if (entity != null) {
                captchaImageView.setImage(new Image(entity.getContent()));
            }
        } catch (IOException | IllegalStateException ex) {
            Logger.getLogger(RegisterPane.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Shows one message at a time in a fixed priority: mismatches first, then email validity, then
     * password emptiness, then the captcha answer; an empty string clears the label. Example: the
     * email fields differ and the password confirmation is blank, so the label reads "Email Fields
     * are mismatched", and the blank password is reported only once the emails agree.
     */
    private void checkErrorText() {
        String t;
        if (emailMismatch || passwordMismatch) {
            if (emailMismatch && passwordMismatch) {
                t = "Email and Password Fields are mismatched";
            } else if (emailMismatch) {
                t = "Email Fields are mismatched";
            } else {
                t = "Password Fields are mismatched";
            }
        } else {
            t = "";
        }
        if (t.isEmpty()) {
            // An invalid address overrides any match style that styleFields has just set and marks
            // both email fields as mismatched.
            if (!emailValid) {
                t = "Email address is not valid";
                
                emailTextField.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);
                emailConfirmTextField.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);

                emailTextField.getStyleClass().add(INPUT_MISMATCH_CLASS);
                emailConfirmTextField.getStyleClass().add(INPUT_MISMATCH_CLASS);
            } else if (!passwordValid) {
                t = "Password cannot be empty";

                passwordField.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);
                passwordConfirmField.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);

                passwordField.getStyleClass().add(INPUT_MISMATCH_CLASS);
                passwordConfirmField.getStyleClass().add(INPUT_MISMATCH_CLASS);
            } else if (!answerValid) {
                t = "Captcha answer cannot be empty";
                
                answerTextField.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);

                answerTextField.getStyleClass().add(INPUT_MISMATCH_CLASS);
            }
        }
        errorLabel.setText(t);
    }
    
    /**
     * Marks the field mismatched when its trimmed text is empty and matched otherwise; the
     * returned flag equals that non-emptiness.
     */
    private boolean styleField(TextField tf) {
        boolean correct = false;
        tf.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);
        if (tf.getText().trim().isEmpty()) {
            tf.getStyleClass().add(INPUT_MISMATCH_CLASS);
        } else {
            tf.getStyleClass().add(INPUT_MATCH_CLASS);
            correct = true;
        }

        return correct;
    }
    
    /**
     * Compares the trimmed texts. If both are empty, it clears both styles and reports no
     * mismatch; equal text marks both matched; anything else marks both mismatched and returns
     * true. Example: "abc" against "abd" returns true, and "" against "" returns false.
     */
    private boolean styleFields(TextField one, TextField two) {
        String oneText = one.getText().trim();
        String twoText = two.getText().trim();

        boolean misMatch = false;
        
        if (oneText.isEmpty() && twoText.isEmpty()) {
            one.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);
            two.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);
        } else if (oneText.equals(twoText)) {
            one.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);
            one.getStyleClass().add(INPUT_MATCH_CLASS);

            two.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);
            two.getStyleClass().add(INPUT_MATCH_CLASS);
        } else {
            one.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);
            one.getStyleClass().add(INPUT_MISMATCH_CLASS);

            two.getStyleClass().removeAll(INPUT_MATCH_CLASS, INPUT_MISMATCH_CLASS);
            two.getStyleClass().add(INPUT_MISMATCH_CLASS);
            
            misMatch = true;
        }

        return misMatch;
    }
}
