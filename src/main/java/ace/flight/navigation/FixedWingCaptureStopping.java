/*
 * Plans the heading rate that brings a fixed-wing onto its course line once any current turn has
 * been braked out. The first plan overload takes the reference path from horizontal velocity, or
 * from the course when the aircraft is nearly stationary, and then calls the second. The second
 * predicts the lateral speed and cross-track after the turn stops. It turns these into a clamped
 * lateral acceleration and then into a heading rate that can still be stopped.
 */
package ace.flight.navigation;

import ace.flight.control.YawStoppingEnvelope;

import org.joml.Vector3d;

final class FixedWingCaptureStopping
{
    private FixedWingCaptureStopping()
    {
    }

    record Plan(double rate, double lateralGoal, double crossAfterStop,
        double lateralAfterStop, double stopSeconds, double pendingLateral)
    {
    }

    static Plan plan(FixedWingGuidance.Settings settings, double speed, Vector3d course, Vector3d cross,
        Vector3d velocity, double headingRate)
    {
        Vector3d reference = new Vector3d(velocity.x, 0.0D, velocity.z);
        // Below a squared horizontal speed of 1e-12, the velocity has no usable direction.
        if (reference.lengthSquared() < 1.0e-12D) {
            reference.set(course);
        } else {
            reference.normalize();
        }
        return plan(settings, speed, course, cross, velocity, headingRate, reference);
    }

    static Plan plan(FixedWingGuidance.Settings settings, double speed, Vector3d course, Vector3d cross,
        Vector3d velocity, double headingRate, Vector3d referencePath)
    {
        Vector3d side = new Vector3d(-course.z, 0.0D, course.x);
        double lateral = velocity.dot(side);
        double signedCross = cross.dot(side);
        // Closing speed is floored at 1, so turning acceleration into a rate never divides by zero
        // or flips sign.
        double closing = Math.max(1.0D, velocity.dot(course));
        double pendingLateral = speed * referencePath.dot(side) - lateral;
        FixedWingExecutionBudget.HeadingStopping stopping = settings.execution().headingStopping();
        double brake = stopping.braking(headingRate);
        double delay = stopping.delaySeconds();
        double duration = stopping.stopSeconds(headingRate);
        // A non-finite stop time gives a zero-rate plan that carries the current cross-track and
        // lateral speed.
        if (!Double.isFinite(duration)) {
            return new Plan(0.0D, 0.0D, signedCross, lateral, duration, pendingLateral);
        }
        double rotating = Math.abs(headingRate) > 1.0e-9D
            ? Math.abs(headingRate) / Math.max(1.0e-9D, brake) : 0.0D;
        double angle = headingRate * (delay + rotating * 0.5D);
        double integratedAngle = headingRate
            * (delay * delay * 0.5D + delay * rotating + rotating * rotating / 3.0D);
        double predictedLateral = lateral - closing * angle;
        double predictedCross = signedCross + lateral * duration - closing * integratedAngle;
        double response = FixedWingTurnGuidance.captureSeconds(settings, speed);
        // Drives the cross-track and lateral speed toward zero over the response time and removes
        // the pending sideways speed, e.g. predicted cross 10, lateral 0, pending 0 and response 5
        // give -10/25 = -0.4.
        double acceleration = -predictedCross / (response * response)
            - 2.0D * predictedLateral / response
            - pendingLateral / response;
        double limit = FixedWingTurnGuidance.lateralLimit(settings, speed);
        acceleration = clamp(acceleration, -limit, limit);
        // Lateral acceleration divided by closing speed gives the heading rate; the rate is zeroed
        // when the stop model cannot brake a turn in that direction.
        double rate = -acceleration / closing;
        if (stopping.braking(rate) <= 1.0e-9D) {
            rate = 0.0D;
        }
        double captureBrake = Math.min(stopping.positiveBrake(), stopping.negativeBrake());
        // Also caps the rate at one that can still be stopped within the intercept angle, using
        // the weaker of the two brake directions.
        double stoppable = Math.abs(YawStoppingEnvelope.allowableRate(FixedWingTurnGuidance.INTERCEPT_ANGLE,
            captureBrake, FixedWingTurnGuidance.captureSeconds(settings, speed, 0.0D) + delay));
        rate = clamp(rate, -stoppable, stoppable);
        // lateralGoal is the sideways speed that closes the predicted cross-track in one response
        // time, limited to what flying at the intercept angle can give.
        double goal = clamp(-predictedCross / response,
            -speed * Math.sin(FixedWingTurnGuidance.INTERCEPT_ANGLE),
            speed * Math.sin(FixedWingTurnGuidance.INTERCEPT_ANGLE));
        return new Plan(rate, goal, predictedCross, predictedLateral, duration, pendingLateral);
    }

    private static double clamp(double v, double lo, double hi)
    {
        return Math.max(lo, Math.min(hi, v));
    }
}
