// The framework parcelable that IInAppBillingService.aidl imports (the SDK ships this declaration).
package android.os;

parcelable Bundle;
