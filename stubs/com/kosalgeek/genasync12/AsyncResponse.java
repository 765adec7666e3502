// Stand-in for the genasync library's AsyncResponse: receives the body of a POST's answer.
package com.kosalgeek.genasync12;

public interface AsyncResponse {
    void processFinish(String result);
}
