/*
 * Keeps a user's name, subdomain and a signed login status in cookies, each named by a prefix
 * followed by the security domain. The option in force comes from getOption: configured options 1
 * to 3 are used as they are, while option 4 defers to the user's own choice, read from the
 * "rememberme" value at login or from the option cookie on later requests. On flush, option 1
 * expires the name and subdomain cookies and any other option rewrites them with cookieAge.
 * isLoggedIn holds only under option 3 and when the login status cookie matches an HMAC-SHA256 of
 * the current name and subdomain. setOption and setUser are meant to run before login, which signs
 * and writes the values held at that moment.
 */
package org.obsara.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.obsara.evaluator.EvaluationException;
import org.obsara.servlet.ObsaRaServletRequest;
import org.obsara.util.XString;

/**
 * Remember User's user id and remember me options by cookie.
 * UserID in a public computer should be protected carefully.
 */
public class RememberUser 
{    
    /**
     * Each prefix is followed by the domain, so every security domain keeps its own set of
     * cookies.
     */
    public static final String REMEMBER_OPTION_COOKIE_PREFIX = "obsara.remember.user.option." ;                                 
    public static final String RECENT_USERNAME_COOKIE_PREFIX   = "obsara.recent.username." ;
    public static final String RECENT_SUBDOMAIN_COOKIE_PREFIX  = "obsara.recent.subdomain." ;
    public static final String RECENT_LOGINSTATUS_COOKIE_PREFIX  = "obsara.recent.loginstatus." ;

    private ObsaRaServletRequest request = null;
    // obsara application's securitydomain name;
    private String domain = "main";
    private String subdomain = null;
    /**
     * Holds 1 to 4; any other configured text is parsed to 1.
     */
    private int configOption = 1;
    /**
     * -1 means the choice is not known yet; getOption fills it from the option cookie when first
     * needed.
     */
    private int usersChoice = -1;
    /**
     * Age given to every cookie this class writes, except the cleared ones, which get 0.
     */
    private int cookieAge = -2;
    private String userName = null;
    // The login status cookie holds a signature of the user name and subdomain made with this key,
    // so a client cannot set it for any user. The key is made at start: after a restart the
    // remembered users sign in again.
    private static final byte[] SIGNING_KEY = new byte[32];
    static { new SecureRandom().nextBytes(SIGNING_KEY); }
    
    /** constructor */
    public RememberUser(ObsaRaServletRequest request, String domain) {
        super();
        this.request = request;
        this.domain = domain;
    }
    
    
    /**
     * Only the text before "." is compared, so "4.anything" gives 4, and both "1" and unknown text
     * give 1.
     */
    public void setOption(String option, int cookieAge) {
        this.cookieAge = cookieAge;
        configOption = parseConfigOption(option);
    }
    
    
    // this is for cookieOption 4 only, call only once during login.
    private void setUsersChoice() {
        if(configOption == 4) {
            try {
                // A missing rememberme value parses to 1; the choice is then stored so that later
                // requests can read it through getOption.
                usersChoice = parseUsersChoice(request.getSymbolResolver().getValue("rememberme"));
                request.setCookieValue(
                        REMEMBER_OPTION_COOKIE_PREFIX + domain, getOption() + "", cookieAge); 
            }
            catch(EvaluationException ex) {
                
            }
        }
    }
    
    public void setUser(String userName, String subdomain) 
    {
        this.userName = userName;
        this.subdomain = subdomain;
    }
    
    
    /**
     * setUsersChoice must run first: signature and flush both call getOption, which has to see the
     * new choice. Under option 1 both getters return null, so the signed text is "null\nnull", and
     * isLoggedIn stays false anyway.
     */
    public void login() {
        setUsersChoice();
        request.setCookieValue(RECENT_LOGINSTATUS_COOKIE_PREFIX + domain, signature(), cookieAge);
        flush();
    }
    
    
    public void logout() {
        // Age 0 expires the status cookie; flush then rewrites or clears the name and subdomain
        // cookies according to the option.
        request.setCookieValue(RECENT_LOGINSTATUS_COOKIE_PREFIX + domain, "", 0);
        flush();
    }
    
    
    private int parseConfigOption(String option) {
        String s = XString.before(option, ".");
        if (s.equals("2")) return 2;
        else if (s.equals("3")) return 3;
        else if (s.equals("4")) return 4;
        else return 1;
    }
    
    
    /**
     * Takes digits or words: "1"/"false" give 1, "2"/"name" give 2 and "3"/"true" give 3; null or
     * anything else gives 1.
     */
    private int parseUsersChoice(String option) {
        if(option == null) return 1;
        String s = XString.before(option, ".");
        if (s.equals("1")) return 1;
        else if (s.equals("2")) return 2;
        else if (s.equals("3")) return 3;
        else if (s.equals("false")) return 1;
        else if (s.equals("name")) return 2;
        else if (s.equals("true")) return 3;
        else return 1;
    }
    

    /**
     * Under option 1 this returns null even when setUser stored a name; otherwise a missing field
     * is loaded from the cookie, and an empty cookie value gives null.
     */
    public String getRecentUserName() {
        if(getOption() == 1) return null;
        if (userName == null) {
            userName = request.getCookieValue(RECENT_USERNAME_COOKIE_PREFIX + domain);
            if(userName != null && userName.length() == 0) return null;
        }
        return userName;
    }


    /**
     * A missing subdomain cookie gives "" rather than null, so the signed text never holds "null"
     * for it under options 2 to 4.
     */
    public String getRecentSubDomain() {
        if(getOption() == 1) return null;
        if (subdomain == null) {
            subdomain = request.getCookieValue(RECENT_SUBDOMAIN_COOKIE_PREFIX + domain);
            if(subdomain == null) return "";
        }
        return subdomain;
    }
    
    
    public int getOption() {
        if(configOption == 4) {
            if(usersChoice == -1) {
                usersChoice = parseUsersChoice(
                        request.getCookieValue(REMEMBER_OPTION_COOKIE_PREFIX + domain));
            }
            return usersChoice;
        }
        return configOption;
    }
    
    /**
     * The signature is rebuilt from the current name and subdomain, so the cookie only matches for
     * the pair it was made for; a missing cookie compares unequal.
     */
    public boolean isLoggedIn() {
          return (getOption() == 3 && (signature().equals(request.getCookieValue(RECENT_LOGINSTATUS_COOKIE_PREFIX + domain)))); 
    }
    
    /**
     * The newline between the two parts keeps ("ab","c") and ("a","bc") from signing alike; the
     * result is 64 lowercase hex characters.
     */
    private String signature() {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNING_KEY, "HmacSHA256"));
            String signed = getRecentUserName() + "\n" + getRecentSubDomain();
            return HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        }
        catch(GeneralSecurityException ex) {
            // Rethrown unchecked, because HmacSHA256 is a standard algorithm and callers are not
            // expected to handle this.
            throw new IllegalStateException(ex);
        }
    }
    
    // rewrites the cookies so that their age starts again
    public void touchCookie() {
        flush();
    }
    
    /**
     * Uses getOption, so under option 4 the user's choice decides whether the cookies are cleared
     * or kept.
     */
    public void flush() {
        if(getOption() == 1){
            clearCookie();
        }
        else {
            setCookie();
        }
    }
    
    
    // make the cookie immediately expired.
    private void clearCookie() {
            request.setCookieValue(RECENT_USERNAME_COOKIE_PREFIX + domain, "", 0); 
            request.setCookieValue(RECENT_SUBDOMAIN_COOKIE_PREFIX + domain, "",  0); 
    }
    
    
    /**
     * Writes the fields directly, so only a name and subdomain that were set or already loaded are
     * written.
     */
    private void setCookie() {
            request.setCookieValue(RECENT_USERNAME_COOKIE_PREFIX + domain, userName, cookieAge); 
            request.setCookieValue(RECENT_SUBDOMAIN_COOKIE_PREFIX + domain, subdomain, cookieAge); 
    }
}
