/*
 * Stand-in Java Card development kit (stubs/): not a real kit. The annotation processor of the
 * connected kit's compiler; the stand-in claims no annotation.
 */
package com.sun.javacard.apt;

import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.TypeElement;

public class JCAnnotationProcessor extends AbstractProcessor {

    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        return false;
    }
}
