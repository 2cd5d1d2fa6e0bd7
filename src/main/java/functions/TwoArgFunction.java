package functions;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** A function of two arguments; as a Kotlin (A, B) -> Unit callback it hands them to checkRating. */
public interface TwoArgFunction extends Function2<Object, Object, Unit> {
    Object checkRating(Object obj, Object obj2);

    @Override
    default Unit invoke(Object obj, Object obj2) {
        checkRating(obj, obj2);
        return Unit.INSTANCE;
    }
}
